/*
 * Lists personal notes stored as Link objects, one card per note with text, a handle, an id and a
 * photo. Link fields are used as they stand: getUrl is the main text, getType the handle shown
 * after '@', getName the id and getDescription the photo URL. The list is kept by reference and
 * grown or cleared in place, and stable IDs come from each note's hashCode.
 */
package app.feed.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.mi.ra.kee.R;

import app.model.Link;

import java.util.List;

public class PersonalNotesAdapter extends RecyclerView.Adapter<PersonalNotesAdapter.PersonalNoteViewHolder> {

    private List<Link> notes;

    /**
     * Stable IDs are enabled, so getItemId has to give the same value for a note across binds.
     */
    public PersonalNotesAdapter(Context context, List<Link> notes) {
        this.notes = notes;
        setHasStableIds(true);
    }

    public void addNotes(List<Link> notes) {
        // The new range begins at the old count: 4 notes plus 2 new ones reports rows 4 and 5 as
        // inserted.
        int startIndex = getItemCount();
        this.notes.addAll(notes);
        notifyItemRangeInserted(startIndex, notes.size());
    }

    public void clearNotes() {
        notes.clear();
        notifyDataSetChanged();
    }

    /**
     * There is no header, so the adapter position is the list index itself.
     */
    public Link getNote(int position) {
        return notes.get(position);
    }

    @Override
    public PersonalNotesAdapter.PersonalNoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.personal_notes_item, parent, false);

        return new PersonalNotesAdapter.PersonalNoteViewHolder(mView);

    }

    @Override
    public void onBindViewHolder(final PersonalNotesAdapter.PersonalNoteViewHolder holder, int position) {
        final Link note = notes.get(position);

        // The main text is Java-unescaped and then HTML-unescaped. The handle is only
        // HTML-unescaped and gets an '@' prefix.
        holder.dateText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(note.getUrl())));
        holder.usernameText.setText("@" + org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(note.getType()));
        holder.postIdText.setText(String.valueOf(note.getName()));
        // Set on every bind, so recycled cells always get black text.
        holder.dateText.setTextColor(Color.BLACK);


        // The note's description is loaded as the photo, with the placeholder shown while loading
        // and on error.
        final RequestCreator request = Picasso.get().load(note.getDescription());

        request.placeholder(R.mipmap.placeholder);
        request.error(R.mipmap.placeholder);
        request.fit();
        request.centerCrop();
        request.into(holder.photoView);
    }

    public class PersonalNoteViewHolder extends RecyclerView.ViewHolder {
        TextView dateText;
        TextView postIdText;
        TextView usernameText;
        FrameLayout container;
        ImageView photoView;


        PersonalNoteViewHolder(View itemView) {
            super(itemView);
            // This id comes from the com.facebook.common R class, not the app's own R, so the item
            // layout has to use that id.
            dateText = (TextView) itemView.findViewById(com.facebook.common.R.id.text);
            postIdText = (TextView)itemView.findViewById(R.id.post_id);

            RelativeLayout rootView = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout);
            container = (FrameLayout) itemView.findViewById(R.id.FrameLayout);

            ImageView imageView = (ImageView) itemView.findViewById(R.id.textureImage);

            LinearLayout innerLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutInner);

            usernameText = (TextView) itemView.findViewById(R.id.username);
            photoView= (ImageView) itemView.findViewById(R.id.photo);
        }
    }

    @Override
    public int getItemCount() {
        return (notes != null) ? notes.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The stable ID depends on how Link defines hashCode.
        return notes.get(position).hashCode();
    }
}
