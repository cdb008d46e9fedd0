/*
 * On creation the fragment checks READ_CONTACTS. If it is granted, loadContacts turns phone rows
 * into User items for a ContactAdapter. If not, the empty state shows a prompt while the
 * permission is asked for, and loadContacts runs once the answer grants it. shareViaWhatsApp sends
 * a plain-text invitation for one contact. setEmptyState switches the three empty-state views
 * together.
 */
package io.selnezo.ui.fragment;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.feed.adapter.ContactAdapter;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the phone's contacts and invites one of them on WhatsApp. Each contact is a User whose
 * username is the contact's name and whose authToken is the phone number, as ContactAdapter shows them.
 * Reading the contacts needs READ_CONTACTS, which is asked for when the tab is first shown.
 */
public class ContactsInviteFragment extends Fragment {

    /**
     * The permission answer is matched against this code, which only has to differ from this
     * fragment's other requests.
     */
    private static final int REQUEST_READ_CONTACTS = 7;

    private RecyclerView contactsList;
    private ContactAdapter adapter;
    private ImageView notFoundImage;
    private TextView notFoundText;
    private RelativeLayout notFoundLayout;

    public ContactsInviteFragment() {

    }

    public static ContactsInviteFragment newInstance() {
        ContactsInviteFragment fragment = new ContactsInviteFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);

        contactsList = (RecyclerView) view.findViewById(R.id.contactsList);
        notFoundImage = (ImageView) view.findViewById(R.id.item_not_found_image);
        notFoundText = (TextView) view.findViewById(R.id.item_not_found_text);
        notFoundLayout = (RelativeLayout) view.findViewById(R.id.item_not_found_layout);
        contactsList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The list is filled only when access was already granted; otherwise the prompt stays
        // until the user answers the system dialog.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            setEmptyState(View.VISIBLE);
            notFoundText.setText("Allow access to your contacts to invite your friends");
            // Calling the fragment's own requestPermissions routes the answer to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
        }

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A refusal, an empty result from an interrupted dialog, or a view that is already gone
        // leaves the prompt in place. loadContacts needs the views set up in onCreateView.
        if (requestCode == REQUEST_READ_CONTACTS && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && getView() != null) {
            loadContacts();
        }
    }

    /**
     * Reads every contact with a phone number, sorted by name, and shows them. With none, the
     * empty state invites the user to share the app some other way.
     */
    private void loadContacts() {
        List<User> contacts = new ArrayList<User>();
        // There is one Phone row for each stored number, so a contact with two numbers appears
        // twice. Rows are ordered by display name.
        Cursor cursor = getActivity().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The column indexes follow the projection: 0 is the name and 1 is the number.
                String name = cursor.getString(0);
                String number = cursor.getString(1);
                // A contact with no display name shows its number in place of the name.
                contacts.add(new User(number, name == null ? number : name, 0, null, null));
            }
            cursor.close();
        }

        if (contacts.size() == 0) {
            setEmptyState(View.VISIBLE);
            notFoundText.setText("No contacts found");
        } else {
            setEmptyState(View.GONE);
        }
        // The adapter is replaced even when the list is empty, so rows from an earlier load are
        // not kept.
        adapter = new ContactAdapter(getActivity(), contacts, ContactsInviteFragment.this);
        contactsList.setAdapter(adapter);
    }

    /**
     * Opens WhatsApp with an invitation for the contact. The number goes along so WhatsApp can
     * open that chat; without WhatsApp a message says so.
     */
    public void shareViaWhatsApp(String number, String name) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Naming the package sends the intent straight to WhatsApp without a chooser. If WhatsApp
        // is not installed, startActivity throws ActivityNotFoundException.
        intent.setPackage("com.whatsapp");
        intent.putExtra(Intent.EXTRA_TEXT, "Hi " + name + "! Join me on " + getString(R.string.app_name)
                + ", a social network for writers and poets: https://play.google.com/store/apps/details?id="
                + getActivity().getPackageName());
        intent.putExtra("jid", number.replaceAll("[^0-9]", "") + "@s.whatsapp.net");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "WhatsApp is not installed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes View.VISIBLE or View.GONE and applies it to the image, its layout and the text alike.
     */
    public void setEmptyState(int visibilityState) {
        notFoundImage.setVisibility(visibilityState);
        notFoundLayout.setVisibility(visibilityState);
        notFoundText.setVisibility(visibilityState);
    }
}
