/*
 * Renders list rows for either groups or services from maps whose keys carry a "group_" or
 * "service_" prefix, chosen by `type`. Each row shows a title, a Font Awesome glyph and an
 * optional server image. Row colors come from strings that contain "#". getView caches the
 * looked-up child views in a ViewHolder stored in the row's tag, so recycled rows skip the
 * findViewById calls. Most branches reset the styling they do not apply, so a reused row does not
 * keep the previous item's look.
 */
package cymevan.net.serafah.a;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cymevan.net.serafah.R;
import cymevan.net.serafah.b.AppUtils;
import cymevan.net.serafah.b.SessionManager;
import cymevan.net.serafah.b.Encoder;
import cymevan.net.serafah.d.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Adapter for group and service items.
 */
public class ServiceAdapter extends ArrayAdapter<LinkedHashMap<String, Object>> {

    private Context context;

    private int layoutRes;

    private ArrayList<LinkedHashMap<String, Object>> items;

    /**
     * Expected to be "groups" or "services". Any other value leaves every field at its default, so
     * the row shows an empty title.
     */
    private String type = "";
    private ImageLoader imageLoader;
    private SessionManager session;
    /**
     * The context must be an Activity, because getView casts it to obtain the layout inflater.
     */
    public ServiceAdapter(Context context, int resource, ArrayList<LinkedHashMap<String, Object>> objects,
                          String type) {

        super(context, resource, objects);

        this.context = context;

        layoutRes = resource;

        items = objects;

        imageLoader = new ImageLoader(context);

        this.type = type;


        session = new SessionManager(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        ViewHolder viewHolder;

        if (view == null) {

            if (convertView == null) {

                LayoutInflater inflater = ((Activity) context).getLayoutInflater();

                view = inflater.inflate(layoutRes, parent, false);
            }

            // Created once per inflated view and attached with setTag, so the else branch below
            // only reads it back.
            viewHolder = new ViewHolder();

            viewHolder.title = view.findViewById(R.id.textnote);
            viewHolder.iconText = view.findViewById(R.id.txticon);
            viewHolder.icon = view.findViewById(R.id.img);

            view.setTag(viewHolder);

        } else {

            viewHolder = (ViewHolder) view.getTag();
        }

        // Any exception, such as a missing map key or a bad color string, skips the rest of the
        // binding and returns the row as bound up to that point.
        try {
            String service_name = "";
            String service_icon = "";
            // The single-space defaults contain no "#", so they fall through to the default colors
            // below.
            String service_iconcolor = " ";
            String service_iconbkcolor = " ";
            String service_txtcolor = " ";
            String service_txtbkcolor = " ";
            String service_imgid = "";
            String service_tdisplay = "";

            if (this.type.equals("groups")) {
                service_name = items.get(position).get("group_name").toString();
                service_icon = items.get(position).get("group_icon").toString();
                service_iconcolor = items.get(position).get("group_iconcolor").toString();
                service_imgid = items.get(position).get("group_imgid").toString();
                service_txtcolor = items.get(position).get("group_txtcolor").toString();
                service_txtbkcolor = items.get(position).get("group_txtbkcolor").toString();
                service_iconbkcolor = items.get(position).get("group_iconbkcolor").toString();
                service_tdisplay = items.get(position).get("group_tdisplay").toString();
            } else if (this.type.equals("services")) {
                service_name = items.get(position).get("service_name").toString();
                service_icon = items.get(position).get("service_icon").toString();
                service_iconcolor = items.get(position).get("service_iconcolor").toString();
                service_imgid = items.get(position).get("service_imgid").toString();
                service_txtcolor = items.get(position).get("service_txtcolor").toString();
                service_txtbkcolor = items.get(position).get("service_txtbkcolor").toString();
                service_iconbkcolor = items.get(position).get("service_iconbkcolor").toString();
                service_tdisplay = items.get(position).get("service_tdisplay").toString();
            }

            viewHolder.title.setText(service_name);


            // Loaded from the assets on every getView call, and needed for the glyph string to
            // render as an icon.
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");

            // Glyph text is set only for names containing "fa". Otherwise it is cleared, so a
            // recycled row does not keep its previous glyph.
            if (service_icon != null && !service_icon.isEmpty() && !service_icon.equals("") && service_icon.contains("fa")) {
                // AppUtils.getIcon turns the icon name into the text the font draws as a glyph.
                String s = AppUtils.getIcon(context, service_icon);
                viewHolder.iconText.setText(s);
                viewHolder.iconText.setTypeface(font);
            } else {
                viewHolder.iconText.setText("");
            }

            if (!service_iconcolor.isEmpty() && !service_iconcolor.equals("") &&
                    service_iconcolor.contains("#")) {
                // Example: "#FF8800" gives opaque orange. A string such as "#zz" makes parseColor
                // throw, which ends the binding in the catch.
                viewHolder.iconText.setTextColor(Color.parseColor(service_iconcolor));
            } else {
                viewHolder.iconText.setTextColor(ContextCompat.getColor(context, R.color.colorBasemain2));
            }


            if (!service_iconbkcolor.isEmpty() && service_iconbkcolor.contains("#")) {
                // The cast requires the txticon background in the layout to be a GradientDrawable.
                GradientDrawable drawable = (GradientDrawable) viewHolder.iconText.getBackground();
                drawable.setColor(Color.parseColor(service_iconbkcolor));
            }


            if (!service_txtcolor.equals("") &&
                    service_txtcolor.contains("#")) {
                viewHolder.title.setTextColor(Color.parseColor(service_txtcolor));
            } else {
                viewHolder.title.setTextColor(ContextCompat.getColor(context, R.color.colorText));
            }

            // Without colors of its own the title takes the layout's, so a recycled row does not
            // keep the last colors applied.
            if (!service_txtbkcolor.equals("") && service_txtbkcolor.contains("#")) {
                viewHolder.title.setBackgroundColor(Color.parseColor(service_txtbkcolor));
            } else {
                viewHolder.title.setBackgroundColor(Color.TRANSPARENT);
            }

            // In "img" mode the glyph is hidden and the server image is shown, and the early
            // return keeps the glyph hidden. In "img" mode with an empty image id, the image is
            // hidden and control reaches the line that shows the glyph again.
            if (service_tdisplay != null && service_tdisplay.equals("img")) {
                viewHolder.iconText.setVisibility(View.GONE);

                if (!service_imgid.equals("")) {
                    // Uses the same "&&&"-joined and Encoder-encoded request format as the other
                    // image requests in the app.
                    String data = "method=displayimage&&&client_id=" + session.getValue("client_id") + "&&&id=" + service_imgid + "&&&app=android&&&&&&" +
                            "device_number=" + session.getDeviceNumber() + "&&&version_number=" +
                            AppUtils.getVersionNumber(context) + "&&&" + "key=" + AppUtils.API_KEY;

                    String str_encoded = Encoder.encode(data);

                    String url = AppUtils.baseUrl + "App/action?text=" + str_encoded;

                    imageLoader.displayImage(url, viewHolder.icon);
                    viewHolder.icon.setVisibility(View.VISIBLE);

                    return view;
                } else {
                    viewHolder.icon.setVisibility(View.GONE);
                }
            } else {
                viewHolder.icon.setVisibility(View.GONE);

            }
            viewHolder.iconText.setVisibility(View.VISIBLE);
        } catch (Exception e) {

        }

        return view;
    }

    /**
     * Holds the three child views of a row so that recycled rows reuse them without looking them
     * up again.
     */
    private static class ViewHolder {
        private TextView title;

        private TextView iconText;
        ImageView icon;
    }
}
