/*
 * Shows SliderItem pages in a ViewPager with a text counter of the form current/total split across
 * two TextViews. Each constructor inflates the layout into this frame, looks up the pager and both
 * text views, and registers this view as the pager's page listener. initData sets the counter for
 * the first page, keeps the list, creates the adapter once with the first scale type and attaches
 * it. After that, onPageSelected rewrites the counter from the page position and the kept list, so
 * both depend on initData having run.
 */
package com.ralleno.plugin.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralleno.plugin.adapter.SliderAdapter;
import com.ralleno.plugin.data.SliderItem;
import com.ralleno.xche.R;

import java.util.ArrayList;

public class SliderView extends FrameLayout implements ViewPager.OnPageChangeListener
{
	private View vSlider;
	private Context context;
	private ViewPager vPager;
	private TextView tvSize, tvSelected;
	private LayoutInflater inflater;
	private SliderAdapter adapter;
	private ArrayList<SliderItem> mItems;

	public ArrayList<SliderItem> getItems()
	{
		return (adapter == null ? null : adapter.getItems());
	}

	public void initData(ArrayList<SliderItem> items, ImageView.ScaleType scale)
	{
		// A null list changes nothing, not even the counter.
		if (items != null)
		{
			// The counter starts at the first page; an empty list shows 1/ and 0.
			tvSelected.setText("1/");
			tvSize.setText(String.valueOf(items.size()));

			mItems = items;
			if (adapter == null)
			{
				adapter = new SliderAdapter(context, scale);
			}
			adapter.setItems(items);
			vPager.setAdapter(adapter);
		}
	}

	public SliderView(Context context) 
	{
		super(context);
		this.context = context;

		inflater = LayoutInflater.from(context);
		vSlider = inflater.inflate(R.layout.view_slider, this, true);

		// Lookups work on this view directly because inflate attached the layout's children to it.
		vPager = (ViewPager)findViewById(R.id.viewPager);
        vPager.addOnPageChangeListener(this);

        tvSelected = (TextView)findViewById(R.id.tvCurrent);
        tvSize = (TextView)findViewById(R.id.tvSize);
	}

	public SliderView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.context = context;

		inflater = LayoutInflater.from(context);
		vSlider = inflater.inflate(R.layout.view_slider, this, true);

		vPager = (ViewPager)findViewById(R.id.viewPager);
        vPager.addOnPageChangeListener(this);

        tvSelected = (TextView)findViewById(R.id.tvCurrent);
        tvSize = (TextView)findViewById(R.id.tvSize);
	}

	public SliderView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		this.context = context;

		inflater = LayoutInflater.from(context);
		vSlider = inflater.inflate(R.layout.view_slider, this, true);

		vPager = (ViewPager)findViewById(R.id.viewPager);
        tvSelected = (TextView)findViewById(R.id.tvCurrent);
        tvSize = (TextView)findViewById(R.id.tvSize);

        vPager.addOnPageChangeListener(this);
	}

	@Override
	public void onPageScrollStateChanged(int state) 
	{
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
	{
	}

	@Override
	public void onPageSelected(int position) 
	{
		// Positions are zero-based, so position 2 with five items shows 3/ and 5.
		String txtPages = String.valueOf(position + 1) + "/";
		// Before initData has stored a list, the total shows 0.
		int max = (mItems == null ? 0 : mItems.size());

		tvSelected.setText(txtPages);
		tvSize.setText(String.valueOf(max));
	}
}
