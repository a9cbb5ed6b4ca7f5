/*
 * Shows the photo and its current caption, lets the user edit the text, and finishes only after
 * the server accepts the new caption. onCreate reads the id, image URL and caption from the
 * launching intent and keeps the id and the text field in fields that saveCaption reads when the
 * save button is tapped. A loading dialog covers the request. On failure it gets a final message
 * and is dismissed while the activity stays open, so the user can tap save again.
 */
package com.jallafen.android.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.jallafen.android.common.R;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.LoadingDialog;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Edits the caption of a progress photo, started for result by ViewPhotoFragment. Saves it with
 * PUT progress_photos/{id}, then returns RESULT_OK with "photo" = {photoId, caption}.
 */
public class AdjustPhotoActivity extends AppCompatActivity {
    private static final String TAG = "AdjustPhotoActivity";

    private Long photoId;
    private EditText captionEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjust_photo);

        Intent intent = getIntent();
        // The extra must have been put as a Long; any other Serializable type makes this cast
        // throw.
        photoId = (Long) intent.getSerializableExtra("photoId");
        String photoUrl = intent.getStringExtra("photo");
        String caption = intent.getStringExtra("caption");

        captionEditText = findViewById(R.id.captionEditText);
        // ViewPhotoFragment sends the text "null" for a photo without a caption.
        captionEditText.setText(caption == null || caption.equals("null") ? "" : caption);
        // A blank or missing URL leaves the image view empty; a URL that fails to load shows the
        // small default image.
        if (StringUtils.isNotBlank(photoUrl)) {
            Picasso.get().load(photoUrl).error(R.drawable.default_image_sm).into((ImageView) findViewById(R.id.photoImageView));
        }
        findViewById(R.id.saveButtonView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCaption();
            }
        });
    }

    private void saveCaption() {
        // Trimmed, so a caption of only spaces is saved as an empty string.
        final String caption = captionEditText.getText().toString().trim();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("caption", caption);

        final LoadingDialog loadingDialog = new LoadingDialog(this)
                .setMessage("Saving caption...")
                .setTimeOut(AppRequest.LONGEST_TIMEOUT);
        loadingDialog.show();

        Api.getInstance().put(Api.getInstance().urlWithPath("progress_photos/" + photoId, null), params, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    loadingDialog.setFinalMessage("Failed to save the caption. Please try again later.");
                    loadingDialog.dismiss();
                    return;
                }
                loadingDialog.dismissSuper();

                // The result carries the trimmed text that was sent, not text read back from the
                // response; a HashMap is Serializable, so putExtra can carry it.
                HashMap<String, Object> photo = new HashMap<String, Object>();
                photo.put("photoId", photoId);
                photo.put("caption", caption);
                setResult(RESULT_OK, new Intent().putExtra("photo", photo));
                finish();
            }
        });
    }
}
