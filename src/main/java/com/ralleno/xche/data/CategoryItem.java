/*
 * BaseItem subtype that adds no members; its constructor only calls super.
 */
package com.ralleno.xche.data;

import com.ralleno.data.BaseItem;

public class CategoryItem extends BaseItem {

	public CategoryItem() {
		super();
	}
}
