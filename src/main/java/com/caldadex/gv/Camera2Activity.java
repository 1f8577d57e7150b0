/*
 * Sends the system image-capture intent once and, on an OK result that carries a bitmap, stores it
 * in the Rutinas singleton as JPEG bytes with its size and a zero rotation, then closes.
 */
package com.caldadex.gv;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Size;

import java.io.ByteArrayOutputStream;

/**
 * Takes one photo with the device's camera app and leaves it as JPEG in rutinas.getFoto().
 */
public class Camera2Activity extends AppCompatActivity {

    private static final int REQUEST_CODE = 1;

    private final Rutinas rutinas = Rutinas.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after a recreation, the capture started earlier still reports
        // back to onActivityResult, so starting it again would open a second camera.
        if (savedInstanceState == null) {
            try {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE);
            } catch (ActivityNotFoundException | SecurityException e) {
                // With no camera app, or no permission to use it, the activity closes at once and
                // Rutinas is not touched.
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            // A capture intent with no output URI returns only a small thumbnail, under the "data"
            // extra.
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            if (bitmap != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Quality 90 out of 100.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                rutinas.size = new Size(bitmap.getWidth(), bitmap.getHeight());
                // Degrees; the camera app's bitmap is already upright.
                rutinas.rotation = 0;
                rutinas.setFoto(bos.toByteArray());
            }
        }
        // Finishes on every result, cancel included; Rutinas is written only on the OK-with-bitmap
        // path above.
        finish();
    }
}
