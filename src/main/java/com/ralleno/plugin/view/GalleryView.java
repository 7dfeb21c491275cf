/*
 * Hosts a ViewPager inflated from a layout and fills it with gallery items through an adapter.
 * Each constructor inflates the layout into this frame, finds the pager and registers this view as
 * its page listener, whose callbacks do nothing here. initData must run after construction: it
 * keeps the list, creates the adapter once with the scale type of the first call, and attaches it
 * to the pager. getItems reads back through the adapter, so it yields null until initData has
 * received a non-null list.
 */
package com.ralleno.plugin.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralleno.plugin.adapter.GalleryAdapter;
import com.ralleno.plugin.data.GalleryItem;
import com.ralleno.xche.R;

import java.util.ArrayList;

public class GalleryView extends FrameLayout implements ViewPager.OnPageChangeListener
{
	private View vGallery;
	private Context context;
	private ViewPager vPager;
	private LayoutInflater inflater;
	private GalleryAdapter adapter;
	private ArrayList<GalleryItem> mItems;

	public ArrayList<GalleryItem> getItems()
	{
		return (adapter == null ? null : adapter.getItems());
	}

	public void initData(ArrayList<GalleryItem> items, ImageView.ScaleType scale)
	{
		// A null list is ignored, leaving any earlier items and adapter in place.
		if (items != null)
		{
			mItems = items;
			if (adapter == null)
			{
				// Created only on the first call, so a scale type passed to later calls has no
				// effect.
				adapter = new GalleryAdapter(context, scale);
			}
			adapter.setItems(items);
			// The adapter is set again on every call so the pager takes up the new list even when
			// the adapter instance is reused.
			vPager.setAdapter(adapter);
		}
	}

	public GalleryView(Context context) 
	{
		super(context);
		this.context = context;

		inflater = LayoutInflater.from(context);
		// With attachToRoot true, inflate returns this view itself, so vGallery is this view and
		// the pager is found among the inflated children.
		vGallery = inflater.inflate(R.layout.view_gallery, this, true);

		vPager = (ViewPager)vGallery.findViewById(R.id.viewPager);
        vPager.addOnPageChangeListener(this);
	}

	public GalleryView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.context = context;

		inflater = LayoutInflater.from(context);
		vGallery = inflater.inflate(R.layout.view_gallery, this, true);

		vPager = (ViewPager)vGallery.findViewById(R.id.viewPager);
        vPager.addOnPageChangeListener(this);
	}

	public GalleryView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		this.context = context;

		inflater = LayoutInflater.from(context);
		vGallery = inflater.inflate(R.layout.view_gallery, this, true);

		vPager = (ViewPager)vGallery.findViewById(R.id.viewPager);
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

	/**
	 * Page changes need no handling in this view.
	 */
	@Override
	public void onPageSelected(int position) 
	{
	}
}
