/*
 * Shows a user's reading-experience summary, fetched from a server by login name: a day count, a
 * ranking sentence and a column chart of eight activity totals. The arguments read in onCreate
 * choose between one's own page and another user's, and gender picks the pronoun used for another
 * user. initData builds the fixed chart labels and x axis once, then calls netData, and
 * pull-to-refresh calls netData again. prepareData turns the eight values into columns placed
 * under those labels, and on one's own page the ranking value is also stored on the current user.
 */
package founder.com.xm.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import founder.com.xm.R;
import founder.com.xm.util.JsonParser;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ColumnChartView;

import org.json.JSONException;
import org.json.JSONObject;

public class BookExpFragment extends ProgressFragment {
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	private static final String ARG_PARAM3 = "param3";

	private boolean isOther;// 查看别人的首页或者自己的首页
	private String loginname;// 登录名
	private String gender;// 性别

	private View view;
	private TextView expUsedays;// 使用天数
	private TextView beyond;// 超过了
	private ColumnChartView chartView;// 图表

	private SwipeRefreshLayout swipeRefreshLayout;
	private HttpHandler<String> handler;
	/**
	 * Filled by netData in the same order as labels; prepareData reads the values back by index.
	 */
	private List<Float> columnsdata;
	private List<String> labels;
	/**
	 * Built once in initData and reused each time the chart is rebuilt.
	 */
	private Axis axisX;

	public static BookExpFragment newInstance(boolean isOther,
			String loginName, String gender) {
		BookExpFragment fragment = new BookExpFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_PARAM1, isOther);
		args.putString(ARG_PARAM2, loginName);
		args.putString(ARG_PARAM3, gender);
		fragment.setArguments(args);
		return fragment;
	}

	public BookExpFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			isOther = getArguments().getBoolean(ARG_PARAM1);
			loginname = getArguments().getString(ARG_PARAM2);
			gender = getArguments().getString(ARG_PARAM3);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.bookexpfragment, container, false);

		swipeRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swipeRefresh);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				netData();
			}
		});

		expUsedays = (TextView) view.findViewById(R.id.expUsedays);
		beyond = (TextView) view.findViewById(R.id.beyond);

		chartView = (ColumnChartView) view.findViewById(R.id.chart);

		// The inflated layout is held in view and attached later through setContentView in
		// onActivityCreated.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContentView(view);
		setEmptyText(R.string.nodata);
		setContentShown(false);
		initData();
	}

	private void initData() {
		labels = new ArrayList<String>();
		labels.add("时长");
		labels.add("阅读");
		labels.add("书评");
		labels.add("借阅");
		labels.add("点赞");
		labels.add("分享");
		labels.add("关注");
		labels.add("粉丝");

		List<Float> axisValues = new ArrayList<Float>();
		// Axis positions 0 to 7 match the column indices, so label i sits under column i.
		for (int i = 0; i < labels.size(); ++i) {
			axisValues.add((float) i);
		}
		axisX = Axis.generateAxisFromCollection(axisValues, labels);

		netData();

	}

	/***
	 * 网络请求数据
	 */
	private void netData() {
		// Without a network, the spinner and refresh indicator are cleared and no request is made.
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(getActivity(), "网络不可用");
			setContentShown(true);
			swipeRefreshLayout.setRefreshing(false);
			return;
		} else {
			String url = "http://203.0.113.10/api_public/39.myExperience.php?loginName=" + loginname;
			HttpUtils http = new HttpUtils();
			http.configCurrentHttpCacheExpiry(0);
			handler = http.send(HttpRequest.HttpMethod.GET, url,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							JSONObject job;
							try {
								job = (JSONObject) JsonParser
										.checkError(responseInfo.result);
								if (job != null) {

									// Cleared first so that a refresh does not append to the old
									// text; the day count is then inserted in red between the
									// fixed words.
									expUsedays.setText("");// 用过的天数
									SpannableString spanString = new SpannableString(
											job.getString("days"));
									ForegroundColorSpan span = new ForegroundColorSpan(
											Color.RED);
									spanString.setSpan(span, 0,
											spanString.length(),
											Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									expUsedays.append("使用天数");
									expUsedays.append(spanString);
									expUsedays.append("天");

									// Own page uses the second-person sentence; for another user,
									// gender "0" gives the female pronoun and any other value,
									// null included, gives the male one.
									if (!isOther) {
										beyond.setText("您超过了"
												+ job.getString("killOther")
												+ "的读书人");
									} else {
										if ("0".equals(gender)) {// 女性
											beyond.setText("她超过了"
													+ job.getString("killOther")
													+ "的读书人");
										} else {// 男性
											beyond.setText("他超过了"
													+ job.getString("killOther")
													+ "的读书人");
										}

									}

									// 图表的数据
									columnsdata = new ArrayList<Float>();
									columnsdata.add((float) job
											.getInt("readHours"));
									columnsdata.add((float) job
											.getInt("readBooks"));
									columnsdata.add((float) job
											.getInt("comments"));
									columnsdata
											.add((float) job.getInt("borrows"));
									columnsdata.add((float) job.getInt("points"));
									columnsdata
											.add((float) job.getInt("shares"));
									columnsdata.add((float) job
											.getInt("attentions"));
									columnsdata
											.add((float) job.getInt("fans"));
									prepareData();
									if (!isOther) {// 只有自己的首页更新我的阅历
										UserManager.currentUserInfo.setReadNum(job
												.getString("killOther"));
									}
								} else {
									// When checkError returns null, JsonParser.errorMsg is shown
									// and the views keep their old values.
									Util.showToast(getActivity(),
											JsonParser.errorMsg);
								}
								setContentShown(true);
								swipeRefreshLayout.setRefreshing(false);
							} catch (JSONException e) {
								e.printStackTrace();
								setContentShown(true);
								swipeRefreshLayout.setRefreshing(false);
								Util.showToast(getActivity(), getResources()
										.getString(R.string.data_error));
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							setContentShown(true);
							swipeRefreshLayout.setRefreshing(false);
							Util.showToast(getActivity(), getResources()
									.getString(R.string.data_error));
						}
					});
		}
	}

	/***
	 * 准备图表数据
	 */
	private void prepareData() {
		// Builds one single-value column per label, each labelled with its value and drawn in the
		// same color; new chart data replaces the old on each refresh.
		chartView.setValueSelectionEnabled(false);
		List<Column> columns = new ArrayList<Column>();

		for (int i = 0; i < labels.size(); i++) {
			List<SubcolumnValue> values = new ArrayList<SubcolumnValue>();
			values.add(new SubcolumnValue(columnsdata.get(i), Color
					.parseColor("#EA7080")));
			Column column = new Column(values);
			column.setHasLabels(true);
			columns.add(column);
		}

		ColumnChartData data = new ColumnChartData(columns);
		data.setAxisXBottom(axisX);

		chartView.setColumnChartData(data);

	}

	@Override
	public void onDestroyView() {
		// Only the last request held in handler is cancelled.
		if (handler != null && !handler.isCancelled()) {
			handler.cancel();
		}
		super.onDestroyView();
	}
}
