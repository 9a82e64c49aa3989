/*
 * Builds one slide of a three-page intro pager. newInstance stores the page number in the
 * fragment's arguments, onCreate reads it back, and onCreateView picks the text and image for
 * pages 0 to 2. Any other number leaves the layout's own content.
 */
package today.hotsale.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class RegisterViewPagerFragment extends Fragment {

    static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";

    int pageNumber;

    /**
     * The page number goes into the arguments bundle rather than a constructor, so it survives
     * when the system re-creates the fragment.
     */
    public static RegisterViewPagerFragment newInstance(int page) {
        RegisterViewPagerFragment pageFragment = new RegisterViewPagerFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires creation through newInstance; without arguments getArguments() returns null and
        // this line throws.
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout parameters from the XML are not applied
        // here.
        View view = inflater.inflate(R.layout.fragment_register_viewpager, null);
        TextView textView = (TextView) view.findViewById(R.id.text_view);
        ImageView imgView = (ImageView) view.findViewById(R.id.imageView2);

        switch (pageNumber) {
            case 0:
                textView.setText(getString(R.string.reg_vp_title1));
                imgView.setImageResource(R.mipmap.shopping_cart);
                break;
            case 1:
                textView.setText(getString(R.string.reg_vp_title2));
                imgView.setImageResource(R.mipmap.waypoint_map);
                break;
            case 2:
                textView.setText(getString(R.string.reg_vp_title3));
                imgView.setImageResource(R.mipmap.advertising);
                break;
            // Page numbers outside 0 to 2 keep whatever text and image the layout defines.
            default:
                break;
        }

        return view;
    }


}
