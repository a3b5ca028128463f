package cymevan.net.serafah.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cymevan.net.serafah.R;
import cymevan.net.serafah.b.BitmapUtils;

import java.util.ArrayList;

/**
 * Thumbnails of picked image files, for a GridView.
 */
public class ImageGridAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<String> paths;

    public ImageGridAdapter(Context context, ArrayList<String> paths) {
        this.context = context;
        this.paths = paths;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused only when it is an ImageView.
        ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        // 100dp in pixels, e.g. 200 at density 2.0; it also caps the decode size, so no bitmap is
        // much larger than its cell.
        int size = (int) (100 * context.getResources().getDisplayMetrics().density);
        image.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Every call decodes the file again; no bitmap is cached between calls.
        Bitmap bitmap = BitmapUtils.decodeSampled(paths.get(position), size);
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        } else {
            // Shows the placeholder for a file that is missing or cannot be decoded.
            image.setImageResource(R.drawable.noimgn);
        }
        return image;
    }
}
