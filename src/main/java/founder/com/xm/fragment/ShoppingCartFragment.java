package founder.com.xm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import founder.com.xm.R;

/**
 * The shopping cart the store page opens ({"shoppingcart":...}). The app has no cart endpoint and
 * the page passes no books, so nothing can be put in it: it shows the empty cart.
 */
public class ShoppingCartFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shopping_cart, container, false);
        view.findViewById(R.id.back).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The back button is the only view with this listener, so no id check is needed.
        getActivity().onBackPressed();
    }
}
