/*
 * Grid adapter for the index screen, with one item per entry in the activity's engines array. A
 * view is inflated once and carries a PdfIndexViewHolder as its tag, and a reused view is rebound
 * to its new position.
 */
package com.obnomex.pdf;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obnomex.R;

public final class PdfIndexAdapter extends BaseAdapter
{
   final PdfIndexActivity activity;

   protected PdfIndexAdapter(PdfIndexActivity parent)
   {
      activity = parent;
   }

   @Override
   public final int getCount()
   {
      return activity.engines.length;
   }

   @Override
   public final Object getItem(int position)
   {
      // No item objects or stable ids are exposed, because getView reads the engines array
      // directly.
      return null;
   }

   @Override
   public final long getItemId(int position)
   {
      return 0;
   }

   @Override
   public final View getView(int position, View convertView, ViewGroup parent)
   {
      // Only a new view is inflated and tagged, so the cast below also holds for recycled views.
      if (convertView == null)
      {
         convertView = LayoutInflater.from(activity.getBaseContext()).inflate(R.layout.pdf_index_item,
                                                                              parent,
                                                                              false);
         convertView.setTag(new PdfIndexViewHolder(activity, convertView));
      }
      PdfIndexViewHolder holder = (PdfIndexViewHolder) convertView.getTag();
      holder.bind(activity.engines[position], position);
      return convertView;
   }

}
