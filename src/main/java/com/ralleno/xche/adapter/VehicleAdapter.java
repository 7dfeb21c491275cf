/*
 * Lists vehicles by plate, showing the plate's province, letter and number in three TextViews of
 * view_cell_vehicle. setItems replaces the list and notifies the view, and getView looks each
 * VehicleItem up by position and reads its PlateItem. Row views are reused, with the three
 * TextViews kept in a Holder in the view's tag.
 */
package com.ralleno.xche.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralleno.xche.R;
import com.ralleno.xche.data.PlateItem;
import com.ralleno.xche.data.VehicleItem;

import java.util.ArrayList;
import java.util.List;

public class VehicleAdapter extends BaseAdapter {
	private static final String TAG = VehicleAdapter.class.getSimpleName();

	private Context context;
	private LayoutInflater inflater;
	private List<VehicleItem> items;

	public VehicleAdapter(Context ctx) {
		this.context = ctx;
		this.items = new ArrayList<VehicleItem>();
		this.inflater = LayoutInflater.from(ctx);
	}

	/**
	 * Null clears the held list, while a non-null list is kept by reference and not copied.
	 */
	public void setItems(List<VehicleItem> data) {
		if (data == null) {
			this.items.clear();
		} else {
			this.items = data;
		}
		notifyDataSetChanged();
	}

	public List<VehicleItem> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Holder holder;
		VehicleItem item = items.get(position);

		if (view == null) {
			view = inflater.inflate(R.layout.view_cell_vehicle, null);
			holder = new Holder();
			holder.province = (TextView) view
					.findViewById(R.id.tvPlateProvince);
			holder.letter = (TextView) view.findViewById(R.id.tvPlateLetter);
			holder.code = (TextView) view.findViewById(R.id.tvPlateNumber);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}

		// getPlate's result is used at once, so every item in the list must carry a plate or
		// binding its row throws NullPointerException.
		PlateItem plate = item.getPlate();
		String province = plate.getProvince();
		// For example, a plate with province P, a null letter and code 123 shows P, an empty
		// letter field and 123.
		if (province != null) {
			holder.province.setText(province);
		} else {
			holder.province.setText("");
		}

		// Each plate part is checked for null on its own. A null part clears that field, so a
		// recycled row shows nothing of the previous vehicle's plate.
		String letter = plate.getLetter();
		if (letter != null) {
			holder.letter.setText(letter);
		} else {
			holder.letter.setText("");
		}

		String code = plate.getCode();
		if (code != null) {
			holder.code.setText(code);
		} else {
			holder.code.setText("");
		}

		return view;
	}

	private class Holder {
		TextView province;
		TextView letter;
		TextView code;
	}

}
