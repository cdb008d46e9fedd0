/*
 * Binds a list of User objects to rows of the contact list layout, each showing the same
 * placeholder photo, the username, and the user's auth token in a hidden-purpose text view. The
 * button in each row is wired once, when the holder is created, and at click time reads the two
 * text views back and passes them to the fragment's shareViaWhatsApp. Because the listener reads
 * whatever the holder last displayed, a recycled row always shares the contact it currently shows.
 */
package app.feed.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.mi.ra.kee.R;

import io.selnezo.ui.fragment.ContactsInviteFragment;
import io.mi.ra.kee.ui.model.User;

import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {

    /**
     * Held by reference as passed in; getItemCount treats a null list as zero rows.
     */
    private List<User> contacts;
    private ContactsInviteFragment callback;

    public ContactAdapter(Context context,  List<User> contacts,ContactsInviteFragment callback)
    {
        
    	this.contacts = contacts;
        this.callback = callback;
    }
    
    /**
     * Runs once per holder from onCreateViewHolder, not on every bind, so the listener must not
     * capture a position or a User; it reads the holder's text views when tapped instead.
     */
    private void bindClickListener(View itemView, final ContactViewHolder holder) {
    	
    	holder.followButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The first argument is the auth token that onBindViewHolder wrote into
				// userIdView, the second the username.
				callback.shareViaWhatsApp(holder.userIdView.getText().toString(), holder.nameView.getText().toString());
			}
		});
    }

    @Override
    public void onBindViewHolder(final ContactViewHolder holder, int position) {
        
    	// An out-of-range position returns without binding, so the holder keeps whatever it showed
    	// before.
    	if(position < 0 || position >= contacts.size())    	
    		return;
    	
    	User contact = contacts.get(position);
    	
    	// The placeholder resource is both the image loaded and the loading and error image, so
    	// every row shows the same picture; fit and centerCrop scale it to the ImageView's bounds.
    	com.squareup.picasso.RequestCreator requestCreator = com.squareup.picasso.Picasso.get().load(R.mipmap.placeholder);
        requestCreator.placeholder(R.mipmap.placeholder);
        requestCreator.error(R.mipmap.placeholder);
        requestCreator.fit();
        requestCreator.centerCrop();
        requestCreator.into(holder.photoView); 
        holder.nameView.setText(contact.getUsername());
        // The share button's listener reads this value back, so the token must stay in this view.
        holder.userIdView.setText(contact.getAuthToken());
    }

    @Override
    public ContactAdapter.ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_contact_list, parent, false);
        ContactViewHolder holder = new ContactViewHolder(v);                

        bindClickListener(v, holder);

        return holder;
    }

    @Override
    public int getItemCount() {
        return contacts != null ? contacts.size() : 0;
    }



    /**
     * Inner, not static, so each holder belongs to an adapter instance; it finds its views once by
     * id and is itself set as the click listener of the photo and the name.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView;
        TextView userIdView;        
        ImageView photoView;
        Button followButton;

        ContactViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.username);
            TextView countView = (TextView) itemView.findViewById(R.id.count);
            userIdView = (TextView) itemView.findViewById(R.id.user_id);
            LinearLayout linearLayoutRoot = (LinearLayout) itemView.findViewById(R.id.linearLayoutRoot);
            photoView = (ImageView) itemView.findViewById(R.id.photo);
          
            // This is the button bindClickListener attaches the share action to.
            followButton=(Button)itemView.findViewById(R.id.btnFollow);           
            photoView.setOnClickListener(this);
            nameView.setOnClickListener(this);
            
        }

		@Override
		public void onClick(View v) {			
		}
    }
}
