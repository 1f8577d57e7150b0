/*
 * Shows a photo full-screen, decoded from the bytes held by the shared `Rutinas` singleton. The
 * screen ends through `fin`, which stores in `rutinas.repetirFoto` whether the user asked to take
 * the photo again. The screen that opened it can then read that flag. `rutinas.menuFoto` controls
 * whether the camera action is shown and whether back closes the screen.
 */
package com.caldadex.gv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.github.chrisbanes.photoview.PhotoView;

public class FotoViewActivity extends AppCompatActivity {

    private final Rutinas rutinas = Rutinas.getInstance();
    private ScaleGestureDetector mScaleGestureDetector;
    private float mScaleFactor = 1.0f;

    private PhotoView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is set before `setContentView` so the window starts without the
        // status bar.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_foto_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.side_nav_bar));

        byte[] image = rutinas.getFoto();
        // `BitmapFactory.decodeByteArray` returns null for bytes it cannot decode.
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, null);

        ImageButton button = findViewById(R.id.picture);
        // The picture button closes the screen without asking for a new photo.
        button.setOnClickListener(view -> fin(false));

        imageView = findViewById(R.id.image_view);
        imageView.setImageBitmap(bitmap);
        imageView.invalidate();

        mScaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen only when `menuFoto` is non-zero and no retake is pending.
        // Otherwise the press is ignored and the screen stays open.
        if (rutinas.menuFoto != 0 && !rutinas.repetirFoto) {
            fin(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.foto_view, menu);
        leerColores();
        // The first menu item is hidden when `menuFoto` is 1.
        menu.getItem(0).setVisible(rutinas.menuFoto != 1);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_camera:
                // The camera action closes the screen with `repetirFoto` true.
                fin(true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        mScaleGestureDetector.onTouchEvent(motionEvent);
        return true;
    }

    private void leerColores() {
        int[] colors;

        if (!rutinas.getConfig().getColor().isEmpty() && !rutinas.getConfig().getColorDark().isEmpty()) {
            colors = new int[]{
                    Color.parseColor("#" + rutinas.getConfig().getColorDark()),
                    Color.parseColor("#" + rutinas.getConfig().getColor())
            };
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
            getWindow().setStatusBarColor(Color.parseColor("#" + rutinas.getConfig().getColorDark()));
            getSupportActionBar().setBackgroundDrawable(gradientDrawable);
        }
    }

    private void fin(boolean repetirFoto) {
        rutinas.repetirFoto = repetirFoto;
        finish();
    }

    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            // The factor builds up across gestures and is clamped to 0.1–10. For example, 8 × 1.5
            // = 12 is stored as 10, and the view's scale is set to match.
            mScaleFactor *= scaleGestureDetector.getScaleFactor();
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 10.0f));
            imageView.setScaleX(mScaleFactor);
            imageView.setScaleY(mScaleFactor);
            return true;
        }
    }
}
