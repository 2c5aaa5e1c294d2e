/*
 * Shows a purchase confirmation for one book. onCreate reads the book from the "book" argument,
 * and addListener fills in its price and name, the current time and the user's balance. The back,
 * pay and recharge controls are wired up in the same method. The fragment does no payment itself:
 * tapping pay calls the ClickListener registered through setListener, then leaves the screen.
 */
package founder.com.xm.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import founder.com.xm.R;
import founder.com.xm.activity.KindsFragmentActivity;
import founder.com.xm.entities.ShelfBook;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;

/**
 * Use the {@link BookBuyFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BookBuyFragment extends BaseFragment{

    private View mView;
    private ImageButton btnBack;
    private Button btnPay;
    private TextView tvPrice;
    private TextView tvName;
    private TextView tvTime;
    private TextView tvBalance;
    private TextView tvRecharge;
    /**
     * Stays null when the fragment comes from newInstance, which sets no arguments; a caller must
     * supply a "book" Parcelable through setArguments for the book details to appear.
     */
    private ShelfBook book;
    /**
     * Set only through setListener and with no default, so it must be set before pay is tapped,
     * because click() is called without a null check.
     */
    private ClickListener mListener;

    public BookBuyFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment BookBuyFragment.
     */
    public static BookBuyFragment newInstance() {
        BookBuyFragment fragment = new BookBuyFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            book = getArguments().getParcelable("book");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_book_buy, container, false);
        initView();
        addListener();
        return mView;
    }

    private void initView() {
        btnBack = (ImageButton) mView.findViewById(R.id.btn_back);
        btnPay = (Button) mView.findViewById(R.id.btn_pay);
        tvPrice = (TextView) mView.findViewById(R.id.tv_price);
        tvName = (TextView) mView.findViewById(R.id.tv_book_name);
        tvTime = (TextView) mView.findViewById(R.id.tv_buy_time);
        tvBalance = (TextView) mView.findViewById(R.id.tv_balance);
        tvRecharge = (TextView) mView.findViewById(R.id.tv_charge);
    }

    private void addListener() {
        // Without a book only the balance is filled in; the price, name and time views keep
        // whatever text the layout gives them.
        if (book != null) {
            tvPrice.setText(book.getBookMemberprice());
            tvName.setText(book.getBookName());
            tvTime.setText("购买时间： " + Util.getCurrentTime());
        }
        // Read from UserManager.currentUserInfo each time the view is created, so the shown
        // balance does not change while the view stays in place.
        tvBalance.setText("剩余吸墨币:" + UserManager.currentUserInfo.getBalance());
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the back press, so whatever it starts begins while this
                // fragment is still attached.
                mListener.click();
                getActivity().onBackPressed();
            }
        });

        tvRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting a new activity without finishing this one lets back return to this
                // confirmation, though the balance text set earlier is not refreshed on return.
                Intent intent = new Intent(getActivity(), KindsFragmentActivity.class);
                intent.putExtra("fragment", "RechargeFragment");
                startActivity(intent);
            }
        });
    }

    /**
     * Callback the host implements to carry out the purchase when pay is tapped.
     */
    public interface ClickListener{
        public void click();
    }

    public void setListener(ClickListener mListener){
        this.mListener = mListener;
    }

}
