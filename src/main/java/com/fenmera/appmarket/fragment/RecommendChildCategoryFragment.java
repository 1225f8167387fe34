/*
 * Shows a grid of app and game categories, fetched by GET from URLPaths.LURL_CATEGORY through
 * xUtils HttpUtils. A load starts when the page is visible and its view exists, whichever of the
 * two happens last. preJson flattens the reply into categories, putting heading entries (those
 * with a type set) and blank spacer entries between the two groups. CategoryAdapter draws typed
 * entries as titles and the rest as icon cells, and tapping an untyped entry opens
 * CategorySearchActivity with that Category.
 */
package com.fenmera.appmarket.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmera.appmarket.CategorySearchActivity;
import com.fenmera.appmarket.R;
import com.fenmera.appmarket.domain.Category;
import com.fenmera.appmarket.utils.URLPaths;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendChildCategoryFragment extends Fragment {
	/**
	 * False until a load starts; set back to false when a load fails.
	 */
	private boolean isFirst;
	private View rootView;
	private GridView gv;
	/**
	 * A single list holds headings, spacers and real categories; the adapter tells them apart by
	 * whether type is null.
	 */
	List<Category> categories;
	HttpUtils http;
	private RelativeLayout root_rl;
	private CategoryAdapter adapter;
	private Context mContext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			categories = new ArrayList<>();
			rootView = inflater.inflate(R.layout.fragment_category_recmomend_child,
					null, false);
			// Kept here so the failure toast has a context.
			mContext = getActivity();
			gv = (GridView) rootView.findViewById(R.id.gv);
			root_rl = (RelativeLayout) rootView.findViewById(R.id.root_rl);
			adapter = new CategoryAdapter();
			gv.setAdapter(adapter);
			http = new HttpUtils();
			gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Category category = categories.get(position);
					// Headings and spacers both have a type, so taps on them do nothing.
					if (category!=null&&category.getType()==null) {
						Intent intent = new Intent(getActivity(),CategorySearchActivity.class);
						intent.putExtra("category", category);
						startActivity(intent);
					}
				}
			});
			// A page the pager showed before its view was made loads now.
			setUserVisibleHint(getUserVisibleHint());
		}

		return rootView;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The http check skips calls made before onCreateView, which then calls this method
		// itself.
		if (isVisibleToUser && http != null) {
			// isFirst makes the categories load only the first time the page becomes visible, or
			// after a failed load. Parsing appends to categories, so loading again would duplicate
			// entries.
			if (!isFirst) {
				loadData();
				isFirst = true;
			}
		}
	}

	private void loadData() {

		http.send(HttpRequest.HttpMethod.GET, URLPaths.LURL_CATEGORY,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						preJson(responseInfo.result);
						// Runs after parsing, so the grid shows all the entries added, even when
						// parsing stopped partway.
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// The page loads again the next time it is shown.
						isFirst = false;
						Toast.makeText(mContext, "网络错误,请稍后再试~", Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * 解析json
	 */
	void preJson(String json) {
		JSONObject root;
		try {
			// Unparseable text leaves categories unchanged.
			root = new JSONObject(json);
		} catch (JSONException e) {
			return;
		}
		try {
			String code = root.getString("code");
			if ("success".equals(code)) {
				// 添加应用分类
				JSONArray jsonArray = root.getJSONArray("softwares");
				for (int i = 0; i < jsonArray.length(); i++) {
					// The "应用" heading and one spacer are added only if softwares is non-empty,
					// before its first entry.
					if (i == 0) {
						Category category = new Category();
						category.setType("应用");
						Category spacer = new Category();
						spacer.setType(" ");
						categories.add(category);
						categories.add(spacer);
					}
					preArray(jsonArray, i);
				}
				// 添加游戏分类
				JSONArray gameArray = root.getJSONArray("games");
				for (int i = 0; i < gameArray.length(); i++) {
					// Games always start at an even index. With 3 softwares the heading lands at
					// 5, spacers at 6 and 7, and games at 8; with 4 softwares the heading is at 6,
					// the spacer at 7, and games at 8.
					if (jsonArray.length() % 2 == 0 && i == 0) {
						Category category = new Category();
						category.setType("游戏");
						Category spacer = new Category();
						spacer.setType(" ");
						categories.add(category);
						categories.add(spacer);
					} else if (jsonArray.length() % 2 != 0 && i == 0) {
						Category category = new Category();
						category.setType("游戏");
						Category spacer = new Category();
						spacer.setType(" ");
						categories.add(category);
						categories.add(spacer);
						// The same spacer object is added twice.
						categories.add(spacer);
					}
					preArray(gameArray, i);
				}
			}
		} catch (JSONException e1) {
		}

	}

	/**
	 * Copies one element's name, codes and image into a new Category and appends it; a missing key
	 * throws and ends the parse.
	 */
	private void preArray(JSONArray jsonArray, int i) throws JSONException {
		JSONObject jsonObject = jsonArray.getJSONObject(i);
		String name = jsonObject.getString("name");
		String mtypeCode = jsonObject.getString("mtypeCode");
		String typeCode = jsonObject.getString("typeCode");
		String image = jsonObject.getString("image");
		Category category = new Category();
		category.setMtypeCode(mtypeCode);
		category.setName(name);
		category.setTypeCode(typeCode);
		category.setImage(image);
		categories.add(category);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		((ViewGroup) rootView.getParent()).removeView(rootView);
	}

	class CategoryAdapter extends BaseAdapter {
		final int TYPE_COUNT = 2;
		final int TYPE_TITLE = 0;
		final int TYPE_LIST = 1;
		private ViewHolderTitle holderTitle;
		private ViewHolderList holderList;

		@Override
		public int getItemViewType(int position) {
			Category category = categories.get(position);
			// Spacers have the type " ", so they are drawn as titles with blank text.
			return category.getType() != null ? TYPE_TITLE : TYPE_LIST;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types let the grid recycle title views and cell views separately.
			return TYPE_COUNT;
		}

		@Override
		public int getCount() {
			return categories.size();
		}

		@Override
		public Object getItem(int position) {
			return categories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			Category category = categories.get(position);
			// Holders live in adapter fields and are reassigned on every call, so only the one
			// matching this position's type is current.
			if (convertView == null) {
				switch (type) {
				case TYPE_TITLE:
					convertView = View.inflate(getActivity(),
							R.layout.item_category_title, null);
					holderTitle = new ViewHolderTitle();
					holderTitle.tv = (TextView) convertView
							.findViewById(R.id.tv_title);
					convertView.setTag(holderTitle);
					break;
				case TYPE_LIST:
					convertView = View.inflate(getActivity(),
							R.layout.item_category_list, null);
					holderList = new ViewHolderList();
					holderList.iv = (ImageView) convertView
							.findViewById(R.id.iv_icon);
					holderList.tv = (TextView) convertView
							.findViewById(R.id.tv_name);
					convertView.setTag(holderList);
					break;
				}
			} else {
				switch (type) {
				case TYPE_TITLE:
					holderTitle = (ViewHolderTitle) convertView.getTag();
					break;
				case TYPE_LIST:
					holderList = (ViewHolderList) convertView.getTag();
					break;
				}
			}
			switch (type) {
			case TYPE_TITLE:
				holderTitle.tv.setText(category.getType());
				break;
			case TYPE_LIST:
				// The default drawable is set first, so a recycled cell doesn't show the previous
				// icon until Picasso loads the new one.
				holderList.iv.setImageResource(R.drawable.large_logo_default_4);
				Picasso.with(getActivity()).load(category.getImage())
						.into(holderList.iv);
				holderList.tv.setText(category.getName());
				break;
			}
			return convertView;
		}
	}

	class ViewHolderList {
		ImageView iv;
		TextView tv;
	}

	class ViewHolderTitle {
		TextView tv;
	}
}
