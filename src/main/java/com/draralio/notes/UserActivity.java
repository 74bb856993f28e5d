/*
 * Edits the signed-in user's profile. onCreate copies the SmartyProfile fields and bitmap into the
 * views. Save copies the four text fields back, stores them with update and refreshes the drawer
 * header. A picked image is decoded, written through AvatarManager, shown and marked for upload;
 * logout then closes every open screen.
 */
package com.draralio.notes;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.draralio.api.AvatarManager;
import com.draralio.api.ParentActivity;
import com.draralio.notes.property.SmartyProfile;

import java.io.IOException;
import java.io.InputStream;

/**
 * Profile screen: shows and edits the profile fields, changes the avatar (uploaded on the next
 * sync through the newAvatarUpload flag) and logs out.
 */
public class UserActivity extends ParentActivity {

    /**
     * Matches the picker's answer in onActivityResult.
     */
    private static final int PICK_IMAGE_REQUEST = 1;

    private ImageView avatarImageView;
    private EditText fullNameEditText;
    private EditText positionEditText;
    private EditText cityEditText;
    private EditText countryEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        avatarImageView = (ImageView) findViewById(R.id.userAvatarImageView);
        fullNameEditText = (EditText) findViewById(R.id.userFullNameEditText);
        positionEditText = (EditText) findViewById(R.id.userPositionEditText);
        cityEditText = (EditText) findViewById(R.id.userCityEditText);
        countryEditText = (EditText) findViewById(R.id.userCountryEditText);
        TextView emailTextView = (TextView) findViewById(R.id.userEmailTextView);

        SmartyProfile profile = SmartyProfile.getInstance();
        // profileBitmap may be null, which leaves the image view empty.
        avatarImageView.setImageBitmap(profile.profileBitmap);
        fullNameEditText.setText(profile.getFullName());
        positionEditText.setText(profile.getPosition());
        cityEditText.setText(profile.getCity());
        countryEditText.setText(profile.getCountry());
        emailTextView.setText(profile.getEmail());
    }

    private void updateHeader() {
        // getInstance may give null, and then there is no header to refresh.
        if (SmartyDrawer.getInstance() != null) {
            SmartyDrawer.getInstance().updateHeader();
        }
    }

    public void onSaveButtonClick(View v) {
        SmartyProfile profile = SmartyProfile.getInstance();
        profile.setFullName(fullNameEditText.getText().toString());
        profile.setPosition(positionEditText.getText().toString());
        profile.setCity(cityEditText.getText().toString());
        profile.setCountry(countryEditText.getText().toString());
        // One update after all four setters saves them together.
        profile.update();
        updateHeader();
        finish();
    }

    public void onAvatarClick(View v) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Allows any image type the picker offers; its Uri comes back in onActivityResult.
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a Uri, is ignored.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                InputStream inputStream = getContentResolver().openInputStream(data.getData());
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                // The stream is closed once decoding has read it. An IOException from opening or
                // closing leaves the avatar unchanged.
                inputStream.close();
                // A file that is not an image decodes to null and leaves the avatar as it is.
                if (bitmap != null) {
                    SmartyProfile profile = SmartyProfile.getInstance();
                    // The picked image is written as avatar.png in PNG form, whatever its original
                    // format.
                    AvatarManager.getInstance().saveToInternalStorage(bitmap);
                    profile.profileBitmap = bitmap;
                    avatarImageView.setImageBitmap(bitmap);
                    // A new imageSrc tells other devices to fetch the avatar again; the flag makes
                    // the next sync upload the file.
                    profile.setImageSrc(profile.incrementImageSrc());
                    // Set before update so the flag is saved together with the new imageSrc.
                    profile.setNewAvatarUpload(true);
                    profile.update();
                    updateHeader();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void onLogoutButtonClick(View v) {
        // Profile logout runs before the screens close.
        SmartyProfile.getInstance().logout();
        // Const.iFinishAll, set by the main screen, then opens the login screen.
        ParentActivity.finishAll();
    }
}
