/*
 * Offers fixed recharge amounts in a three-column grid and starts a payment when one is tapped.
 * addListener maps the tapped position to a price string and passes it to payTask, which hands it
 * to PayUtil. When PayUtil reports success, the balance cached in UserManager.currentUserInfo is
 * raised by the credit for that price and stored back as a two-decimal string.
 */
package founder.com.xm.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import founder.com.xm.R;
import founder.com.xm.adapter.UserRechargeRecyclerViewAdapter;
import founder.com.xm.util.PayUtil;
import founder.com.xm.util.UserManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 账户充值Fragment
 * Use the {@link RechargeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RechargeFragment extends BaseFragment {
    private View mView;
    private TextView tvTip;
    private ImageButton btnBack;
    private RecyclerView recyclerView;
    private List<Map<String, String>> list = new ArrayList<>();

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment RechargeFragment.
     */
    public static RechargeFragment newInstance() {
        RechargeFragment fragment = new RechargeFragment();
        return fragment;
    }

    public RechargeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView=inflater.inflate(R.layout.fragment_recharge, container, false);
        initView();
        addListener();
        return mView;
    }



    private void initView() {
        btnBack=(ImageButton)mView.findViewById(R.id.btn_back);
        tvTip=(TextView)mView.findViewById(R.id.tv_attention);
        recyclerView=(RecyclerView)mView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),3));
    }
    private void addListener(){
        String left=getResources().getString(R.string.recharge_tip_left);
        String right=getResources().getString(R.string.recharge_tip_right);
        // The tip is the two resource strings joined with nothing between them.
        tvTip.setText(left+right);
        Context context = mView.getContext();
        final UserRechargeRecyclerViewAdapter adapter = new UserRechargeRecyclerViewAdapter(context);
        recyclerView.setAdapter(adapter);
        adapter.setOnClickListener(new UserRechargeRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onClick(UserRechargeRecyclerViewAdapter.ViewHolder holder, int position) {
                String price = null;
                // Positions 0 to 4 select 5, 10, 20, 30 and 50; any other position reaches payTask
                // with price still null.
                switch (position){
                    case 0:
                        price="5";
                        break;
                    case 1:
                        price="10";
                        break;
                    case 2:
                        price="20";
                        break;
                    case 3:
                        price="30";
                        break;
                    case 4:
                        price="50";
                        break;
                }
                payTask(price);
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }
    protected void payTask(final String price) {
        // The balance is changed only inside this success callback, not when pay() is started.
        PayUtil pu=new PayUtil(getActivity(), new PayUtil.OnPaySuccessListener() {
            @Override
            public void OnPaySuccess() {
                // The cached balance string must parse as a number; it is read when success is
                // reported, not when the payment began.
                double old= Double.valueOf(UserManager.currentUserInfo.getBalance());
                // The #.00 pattern always gives two decimals but drops a zero integer part, so 0.5
                // is written as .50.
                DecimalFormat   df=new DecimalFormat("#.00");
                String cp=null;
                // Each listed price credits 100 times the price plus the price itself. For a
                // balance of 12.50 and price 10: 12.5 + 1000 + 10 = 1022.5, stored as 1022.50.
                if("5".equals(price)){
                    double newb=old+500+5;
                    cp=df.format(newb);
                }else if("10".equals(price)){
                    double newb=old+1000+10;
                    cp=df.format(newb);
                }else if("20".equals(price)){
                    double newb=old+2000+20;
                    cp=df.format(newb);
                }else if("30".equals(price)){
                    double newb=old+3000+30;
                    cp=df.format(newb);
                }else if("50".equals(price)){
                    double newb=old+5000+50;
                    cp=df.format(newb);
                }else{
                    double newb=old+Double.valueOf(price);
                    cp=df.format(newb);
                }
                // Only the in-memory user info is updated; nothing in this method sends the new
                // balance anywhere.
                UserManager.currentUserInfo.setBalance(cp);
            }
        }, price);
        pu.pay();
    }
}
