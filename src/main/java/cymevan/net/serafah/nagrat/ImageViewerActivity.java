/*
 * Shows one image whose path arrives as the "path" extra and lets the user save it to shared
 * storage. onCreate hands the path to ImageLoader for display. save later reads the bitmap back
 * from the loader's memory cache under that same path, so saving only works once loading has
 * filled the cache. saveBitmap writes the PNG and asks the media scanner to index it, and the
 * outcome reaches the user only as Toasts.
 */
package cymevan.net.serafah.nagrat;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cymevan.net.serafah.R;
import cymevan.net.serafah.d.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageViewerActivity extends AppCompatActivity {

    public ImageView imageView;
    private ImageLoader imageLoader;
    private String imagePath = "";


    /**
     * Writes the bitmap as a PNG into a per-app folder under the public Pictures area and has the
     * media scanner index it. Any failure after the file is opened is rethrown as an IOException,
     * and the file is closed either way.
     */
    public void saveBitmap(String fileName, Bitmap imageToSave) throws IOException {
        // Dots become underscores, so a package "a.b.c" gives the folder "a_b_c_images".
        String folderName = getPackageName().replace(".", "_") + "_images";

        String fullPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/" + folderName).getPath();
        File file = new File(fullPath);
        // Creates the folder and any missing parents; an existing folder is left as it is.
        file.mkdirs();
        File myImageFile = new File(file, fileName + ".png");

        FileOutputStream outputStream = new FileOutputStream(myImageFile);
        try {
            imageToSave.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();

            // Scanning makes the new file show up for gallery apps; the callback's Toast reports
            // the path the scanner indexed.
            MediaScannerConnection.scanFile(this, new String[]{myImageFile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {

                    Toast.makeText(ImageViewerActivity.this, "تم حفظ الصورة في المسار/ " + path, Toast.LENGTH_SHORT).show();

                }
            });

        } catch (Exception e) {
            // save catches this and shows its generic failure Toast.
            throw new IOException();
        } finally {
            outputStream.close();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img);
        getSupportActionBar().hide();


        imageView = findViewById(R.id.img);


        this.imageLoader = new ImageLoader(this);


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without this extra, imagePath stays empty and nothing is displayed.
            if (extras.get("path") != null) {
                imagePath = extras.getString("path");
                this.imageLoader.displayImage(imagePath, imageView);
            }
        }
    }


    /**
     * The View parameter lets this serve as a click handler; the view itself is not used.
     */
    public void save(View view) {
        Bitmap bitmap = null;

        // The cache is keyed by the same path given to displayImage, so null means the image is
        // not loaded yet.
        bitmap = imageLoader.memoryCache.get(imagePath);

        if (bitmap != null) {

            // Millisecond names such as "<millis>_img.png" keep repeated saves from overwriting
            // each other.
            String imageName = System.currentTimeMillis() + "_img";
            try {
                saveBitmap(imageName, bitmap);
            } catch (Exception e) {
                Toast.makeText(ImageViewerActivity.this, "تعذر حفظ الصورة", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(ImageViewerActivity.this, "لم يتم تحميل الصورة بعد", Toast.LENGTH_SHORT).show();
        }

    }

}
