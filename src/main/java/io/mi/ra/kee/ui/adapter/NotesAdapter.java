/*
 * Binds Contact notes to list cells in a RecyclerView. Each cell shows the subject in black, the
 * username prefixed with "@", the note id and a photo loaded by Picasso. onCreateViewHolder and
 * onBindViewHolder forward to createNoteViewHolder and bindViewHolder. The caller's list is stored
 * as is, so clear and addNotes change it and then notify the RecyclerView.
 */
package io.mi.ra.kee.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.model.Contact;

import java.util.List;

/**
 * Shows Contact entries as notes.
 */
public class NotesAdapter extends RecyclerView.Adapter {
    private List<Contact> notes;
    private Context context;

    public NotesAdapter(Context context, List<Contact> notes) {
        this.notes = notes;
        this.context = context;
        setHasStableIds(true);
    }

    public NoteViewHolder createNoteViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.personal_notes_item, parent, false);
        return new NoteViewHolder(view);
    }


    /**
     * The argument is treated as a list position, so getNote(0) returns the first note whatever
     * its id is.
     */
    public Contact getNote(int postId) {
        return notes.get(postId);
    }

    public void clear() {
        notes.clear();
        notifyDataSetChanged();
    }

    public void bindViewHolder(NoteViewHolder holder, int position) {

        final Contact note = notes.get(position);
        // The subject and username are HTML-unescaped, so a subject "a &amp; b" displays as "a &
        // b".
        holder.textView.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(note.getSubject()));
        holder.usernameView.setText("@" + org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(note.getUsername()));
        holder.postIdView.setText(String.valueOf(note.getPersonalNoteId()));
        // The text color is set to black on every bind, so a recycled cell never keeps another
        // color.
        holder.textView.setTextColor(Color.BLACK);


        // The placeholder shows while the photo loads and stays if loading fails. fit and
        // centerCrop fill the photo view without distorting the image.
        Picasso.get().load(note.getPhoto())
                .placeholder(R.mipmap.placeholder).error(R.mipmap.placeholder).fit().centerCrop().into(holder.photoView);


    }

    public void addNotes(List<Contact> item) {
        // The old count marks the first new position: 8 notes plus 2 new ones report positions 8
        // and 9.
        int lastListSize = getItemCount();
        this.notes.addAll(item);
        notifyItemRangeInserted(lastListSize, item.size());
    }

    public class NoteViewHolder extends RecyclerView.ViewHolder {
        TextView usernameView, textView, postIdView;
        ImageView photoView, textureImageView;
        RelativeLayout relativeLayout;
        LinearLayout innerLayout;
        FrameLayout frameLayout;

        NoteViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.text);
            postIdView = (TextView) view.findViewById(R.id.post_id);
            relativeLayout = (RelativeLayout) view.findViewById(R.id.RelativeLayout);
            frameLayout = (FrameLayout) view.findViewById(R.id.FrameLayout);
            textureImageView = (ImageView) view.findViewById(R.id.textureImage);
            innerLayout = (LinearLayout) view.findViewById(R.id.linearLayoutInner);
            usernameView = (TextView) view.findViewById(R.id.username);
            photoView = (ImageView) view.findViewById(R.id.photo);
        }
    }

    @Override public int getItemCount() {
        return notes != null ? notes.size() : 0;
    }

    @Override public long getItemId(int i) {
        // Stable ids use Contact's hashCode.
        return notes.get(i).hashCode();
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindViewHolder((NoteViewHolder) viewHolder, i);
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createNoteViewHolder(viewGroup, viewType);
    }
}
