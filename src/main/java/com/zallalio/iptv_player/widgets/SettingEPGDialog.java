/*
 * Holds two settings in one dialog. A source tap goes straight to the item listener, while the
 * time shift is kept as the picker's index, read from and written to iptvApp. Every way of
 * closing, the accept button, a source tap or back, ends in the dismiss listener, which compares
 * the picker with its starting value before storing it.
 */
package com.zallalio.iptv_player.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.zallalio.iptv_player.R;
import com.zallalio.iptv_player.iptvApp;
import com.zallalio.iptv_player.utils.Utils;
import com.zallalio.iptv_player.views.ButtonFlat;

/**
 * Picks the programme-guide source and the time shift. A tap on a source reports it and closes the
 * dialog; a changed time shift is stored and reported when the dialog closes.
 */
public class SettingEPGDialog extends Dialog {

    private OnItemSelectedListener itemSelectedListener;
    private OnChangeTimeShiftListener timeShiftListener;
    /**
     * The shift read at construction, so a change is measured against the value the dialog opened
     * with.
     */
    private final int startTimeShift;

    public SettingEPGDialog(Context context, String[] sources, int position) {
        super(context, R.style.ThemeTranslucent);
        setContentView(R.layout.setting_epg);

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, sources));
        // The current source shows checked and is scrolled into view.
        list.setItemChecked(position, true);
        list.setSelection(position);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // pos indexes sources; the listener is called before the dialog closes.
                if (itemSelectedListener != null)
                    itemSelectedListener.onItemSelected(pos);
                dismiss();
            }
        });

        String[] shifts = context.getResources().getStringArray(R.array.time_shift);
        startTimeShift = iptvApp.get().getPositionTimeShift();
        final NumberPicker picker = (NumberPicker) findViewById(R.id.picker);
        picker.setMinValue(0);
        // Picker values run from 0 to the array's last index, so the stored shift is an index into
        // time_shift, not its text.
        picker.setMaxValue(shifts.length - 1);
        picker.setDisplayedValues(shifts);
        picker.setValue(startTimeShift);
        picker.setWrapSelectorWheel(false);
        Utils.setDividerColor(picker, ContextCompat.getColor(context, R.color.primary));

        ((ButtonFlat) findViewById(R.id.button_accept)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Dialog keeps a single dismiss listener, so a caller setting another would replace this
        // save step.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (picker.getValue() != startTimeShift) {
                    // Stored before the listener runs, so it reads the new shift from iptvApp.
                    iptvApp.get().setPositionTimeShift(picker.getValue());
                    if (timeShiftListener != null)
                        timeShiftListener.onSelected();
                }
            }
        });
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    public void setOnChangeTimeShiftListener(OnChangeTimeShiftListener listener) {
        timeShiftListener = listener;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    public interface OnChangeTimeShiftListener {
        void onSelected();
    }
}
