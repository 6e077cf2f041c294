/*
 * Feeds a list of phone contacts to an AdapterView, one row per contact with name, number, a
 * default avatar and a selection toggle. Rows are reused through a holder stored as the view's
 * tag. A tap on the toggle flips the contact's own isSelected flag and asks the list to redraw, so
 * the contact objects, not the views, hold the selection. getSelectedNumbers reads those flags
 * back into one separated string, and addData replaces the list as a whole.
 */
package com.vellanex.sobrr.base.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.activity.PhoneContactActivity.PhoneContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhoneContactAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    /**
     * Public and swapped as a whole by addData; getCount, getItem, getView and getSelectedNumbers
     * all read whichever list is current.
     */
    public List<PhoneContact> contacts;
    public PhoneContactAdapter(Context context){
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context=context;
        contacts = new ArrayList<PhoneContact>();
    }

    /**
     * Returns null when no contact is selected (also when there are no contacts at all).
     * Otherwise, each selected number is followed by the separator, e.g. "123;456;"
     * ("123,456," on Samsung devices).
     */
    public String getSelectedNumbers(){
        String selected="";
        String separator;
        // Only these two spellings, found anywhere in the manufacturer name, pick the comma; any
        // other name gets the semicolon.
        if(Build.MANUFACTURER.contains("Samsung") || Build.MANUFACTURER.contains("samsung")){
            separator=",";
        }else{
            separator=";";
        }

        for(PhoneContact contact:contacts){
            if(contact.isSelected){
               selected+=contact.number;
                selected+=separator;
            }
        }
        if(selected.length()==0){
            return null;
        }
        return selected;
    }

    /**
     * Sorts the caller's list in place by PhoneContact's natural order and keeps that same list
     * object; it does not call notifyDataSetChanged itself.
     */
    public void addData(List<PhoneContact> contacts){
        Collections.sort(contacts);
        this.contacts=contacts;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int index) {
        return contacts.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The position doubles as the id, so an id follows the list order rather than a particular
        // contact.
        return index;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        PhoneContactAdapter$PhoneContactHolder holder;
        // A recycled view without a tag is treated like no view and replaced by a fresh inflate.
        if(view!=null&& view.getTag()!=null){
            holder=(PhoneContactAdapter$PhoneContactHolder)view.getTag();
        }else{
            view = inflater.inflate(R.layout.invite_contact_cell, null);
            holder = new PhoneContactAdapter$PhoneContactHolder(this, view);
            view.setTag(holder);
        }
        final PhoneContact contact = contacts.get(index);
            holder.nameView.setText(contact.name);
            holder.subtitleView.setText(contact.number);

            // Toggle state and avatar are set on every bind because a reused row still shows the
            // previous contact's values.
            holder.checkBox.setChecked(contact.isSelected);
            // default avatar
            Drawable drawable;
            drawable= context.getResources().getDrawable(R.drawable.avatar_neutral);
            holder.avatarView.setImageDrawable(drawable);

        // A new listener each bind replaces the old one, so a reused row toggles the contact it
        // now shows; notifyDataSetChanged then redraws the toggle from isSelected.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contact.toggleSelect();
                notifyDataSetChanged();
            }
        });
        return view;
    }
}
