/*
 * Builds and shows the app's dialogs from a Bundle of settings. A factory method fills the Bundle
 * with an integer "type" and its texts, the caller sets a listener, and attachActivity copies the
 * Bundle into fields and posts showDialog to the UI thread. showDialog configures an
 * AmbiDialogBuilder for that type, applies the shared title, message and button texts, then
 * creates and shows the AlertDialog. Results reach the caller through DialogListener.onResult. The
 * permission type (9) also sets static flags that stay shared by all instances until resetFlags is
 * called.
 */
package com.braterix.remote.airconditioner.mainapp.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.util.LocationUtils;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;

import java.util.ArrayList;

public class AppDialog implements DialogInterface.OnDismissListener {

    Activity activity;
    String title;
    ArrayList<String> choices;
    int currentIndex;
    String unit;
    int maxValue;
    /**
     * Added to the slider's raw progress, both for the value shown in the type 2 title and for the
     * value reported to the listener.
     */
    int offset;
    boolean toggled;
    /**
     * Chooses the switch branch in showDialog. It is -1 when the Bundle has no "type" key, and
     * then no branch matches and only the title, message and buttons are applied.
     */
    int type;

    boolean closeOnAction = false;

    String permissionContent1, permissionContent2, permissionContent3;
    String permissionAction1, permissionAction2, permissionAction3;

    // Set when the user was sent to a settings screen from the permission dialog
    private static boolean permissionGranted = false;
    /**
     * Set true, together with permissionGranted, only when a "location" row opened the location
     * source settings successfully.
     */
    private static boolean locationGranted = false;
    /**
     * Holds the result of shouldShowRequestPermissionRationale from the most recent tap on a
     * "location" row. Being static, it outlives the dialog until resetFlags.
     */
    private static boolean rationaleRequested = false;

    public static boolean isPermissionGranted() {
        return permissionGranted;
    }

    public static void setPermissionGranted(boolean mPermissionGranted) {
        permissionGranted = mPermissionGranted;
    }

    public static boolean isLocationGranted() {
        return locationGranted;
    }

    public static void setLocationGranted(boolean mLocationGranted) {
        locationGranted = mLocationGranted;
    }

    public static boolean isRationaleRequested() {
        return rationaleRequested;
    }

    /**
     * Clears all three static flags at once, because nothing else in this class resets them.
     */
    public static void resetFlags() {
        permissionGranted = false;
        locationGranted = false;
        rationaleRequested = false;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return this.bundle;
    }

    String content;
    public String getContent() {
        return content;
    }
    public String getTitle() {
        return title;
    }

    /**
     * optionIndex carries the slider value (type 2) or the chosen index (type 4), and is 0
     * otherwise. okInput carries typed text (types 5, 6, and the SSID for type 8). koInput is only
     * used for the type 8 password.
     */
    public interface DialogListener {
        enum ButtonAction {CONFIRM, CANCEL}

        void onResult(ButtonAction which, int optionIndex, String okInput, String koInput);
    }

    /**
     * Type 1 with a single confirm text. Unlike the other factories, it also sets the title and
     * content fields directly, so getTitle and getContent return them before attachActivity runs.
     */
    public static AppDialog newMessageDialog(String title, String content, String okText) {
        AppDialog appDialog = new AppDialog();

        Bundle bundle = new Bundle();
        appDialog.content = content;
        appDialog.title = title;
        bundle.putInt("type", 1);
        bundle.putString("title", title);
        bundle.putString("content", content);
        bundle.putString("ok", okText);
        appDialog.setBundle(bundle);

        return appDialog;
    }

    /**
     * Also type 1, but it stores a "ko" text, so showDialog adds a negative button whenever that
     * text is non-empty.
     */
    public static AppDialog newSingleButtonDialog(String title, String content, String okText,
                                             String koText) {
        AppDialog appDialog = new AppDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        bundle.putString("title", title);
        bundle.putString("content", content);
        bundle.putString("ok", okText);
        bundle.putString("ko", koText);
        appDialog.setBundle(bundle);

        return appDialog;
    }

    /**
     * Type 6, a name-entry dialog whose confirm button stays disabled until the field holds
     * non-blank text.
     */
    public static AppDialog newTwoButtonDialog(String title, String content, String okText,
                                               String koText) {
        AppDialog appDialog = new AppDialog();

        Bundle bundle = new Bundle();
        bundle.putInt("type", 6);
        bundle.putString("title", title);
        bundle.putString("content", content);
        bundle.putString("ok", okText);
        bundle.putString("ko", koText);
        appDialog.setBundle(bundle);

        return appDialog;
    }

    /**
     * Type 5, a masked text entry whose text is reported as okInput on confirm.
     */
    public static AppDialog newPasswordDialog(String title, String content, String okText,
                                              String koText) {
        AppDialog appDialog = new AppDialog();

        Bundle bundle = new Bundle();
        bundle.putInt("type", 5);
        bundle.putString("title", title);
        bundle.putString("content", content);
        bundle.putString("ok", okText);
        bundle.putString("ko", koText);
        appDialog.setBundle(bundle);

        return appDialog;
    }

    /**
     * Type 8, an SSID and password entry reported as okInput and koInput.
     */
    public static AppDialog newWifiNetworkDialog(String title, String content, String okText,
                                                 String koText) {
        AppDialog appDialog = new AppDialog();

        Bundle bundle = new Bundle();
        bundle.putInt("type", 8);
        bundle.putString("title", title);
        bundle.putString("content", content);
        bundle.putString("ok", okText);
        bundle.putString("ko", koText);
        appDialog.setBundle(bundle);

        return appDialog;
    }

    /**
     * Type 9, with up to three permission rows. A row whose content or action is null is stored as
     * two empty strings, which bindPermissionRow then hides.
     */
    public static AppDialog newPermissionDialog(String title, String content, String okText,
                                                String content1, String action1,
                                                String content2, String action2,
                                                String content3, String action3) {
        AppDialog appDialog = new AppDialog();

        Bundle bundle = new Bundle();
        bundle.putInt("type", 9);
        bundle.putString("title", title);
        bundle.putString("content", content);
        bundle.putString("ok", okText);
        if (content1 == null || action1 == null) {
            bundle.putString("permission_content1", "");
            bundle.putString("permission_action1", "");
        } else {
            bundle.putString("permission_content1", content1);
            bundle.putString("permission_action1", action1);
        }
        if (content2 == null || action2 == null) {
            bundle.putString("permission_content2", "");
            bundle.putString("permission_action2", "");
        } else {
            bundle.putString("permission_content2", content2);
            bundle.putString("permission_action2", action2);
        }
        if (content3 == null || action3 == null) {
            bundle.putString("permission_content3", "");
            bundle.putString("permission_action3", "");
        } else {
            bundle.putString("permission_content3", content3);
            bundle.putString("permission_action3", action3);
        }
        appDialog.setBundle(bundle);

        return appDialog;
    }

    String okText, koText;
    String[] legendTitles;
    int[] iconIds;
    int[] iconIds2;
    AlertDialog dialog;

    DialogListener listener = null;

    /**
     * Returns this, so the call can be chained after a factory method and before attachActivity.
     */
    public AppDialog setListener(DialogListener listener) {
        this.listener = listener;
        return this;
    }

    Activity getActivity() {
        return this.activity;
    }

    Resources getResources() {
        return this.activity.getResources();
    }

    /**
     * Does nothing when showDialog has not yet created a dialog.
     */
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public boolean isDialogShowing() {
        if (dialog != null) return dialog.isShowing();
        return false;
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    Bundle bundle = null;

    /**
     * A null activity is ignored, so nothing is shown. Missing Bundle keys fall back to defaults,
     * and every string field defaults to "", which the isEmpty checks in showDialog rely on.
     * showDialog is posted to the UI thread so this method can be called from any thread, and the
     * finishing check runs inside the Runnable because the activity may finish between posting and
     * running.
     */
    public void attachActivity(Activity activity) {
        if (activity != null) {
            this.activity = activity;

            Bundle bundle = getBundle();
            if (bundle != null) {
                title = bundle.getString("title", "");
                choices = bundle.getStringArrayList("choices");
                currentIndex = bundle.getInt("current", 0);
                maxValue = bundle.getInt("max", 0);
                unit = bundle.getString("unit", "");
                offset = bundle.getInt("offset", 0);
                toggled = bundle.getBoolean("toggle", false);
                type = bundle.getInt("type", -1);
                content = bundle.getString("content", "");
                koText = bundle.getString("ko", "");
                okText = bundle.getString("ok", "");
                closeOnAction = bundle.getBoolean("close", false);
                iconIds = bundle.getIntArray("imglist");
                iconIds2 = bundle.getIntArray("imglist2");
                legendTitles = bundle.getStringArray("list");
                permissionContent1 = bundle.getString("permission_content1", "");
                permissionContent2 = bundle.getString("permission_content2", "");
                permissionContent3 = bundle.getString("permission_content3", "");
                permissionAction1 = bundle.getString("permission_action1", "");
                permissionAction2 = bundle.getString("permission_action2", "");
                permissionAction3 = bundle.getString("permission_action3", "");

                choiceList = new ArrayList<>();
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        showDialog();
                    }
                }
            });
        }
    }

    @Override
    public void onDismiss(DialogInterface anInterface) {
        // Only type 1 registers this listener. A dismissal not made by its buttons, which report
        // their own result, reports CANCEL.
        if (type == 1 && listener != null && !buttonReported) {
            listener.onResult(DialogListener.ButtonAction.CANCEL, 0, "", "");
        }

    }

    /**
     * Each row is a fresh text-only inflation of dialog_toggle_item showing the choice string;
     * convertView is never reused.
     */
    class ToggleAdapter extends ArrayAdapter<String> {
        public ToggleAdapter(Context context, ArrayList<String> choices) {
            super(context, R.layout.dialog_toggle_item, choices);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater vi =
                  (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            TextView row = (TextView) vi.inflate(R.layout.dialog_toggle_item, null);
            row.setText(getItem(position));
            return row;
        }
    }

    /**
     * True for every type except 6, which sets it false and updates it from the text field. It
     * gates both the positive button's enabled state and the type 6 confirm callback.
     */
    boolean confirmEnabled = true;
    /**
     * Tells onDismiss whether a type 1 button already reported a result during this showing.
     */
    boolean buttonReported = false;


    ArrayList<String> choiceList;

    /**
     * Runs only from the Runnable posted by attachActivity. The type-specific setup has to come
     * before the shared texts and before create(), because create() builds the dialog from
     * everything the builder holds at that point.
     */
    private void showDialog() {
        AmbiDialogBuilder builder = new AmbiDialogBuilder(getActivity());

        // Reset on every show, so a re-shown dialog does not keep the disabled state left by a
        // previous type 6 run, nor the button report of an earlier showing.
        confirmEnabled = true;
        buttonReported = false;

        switch (type) {
            case 1:
                // Type 1 cannot be cancelled by back or an outside touch, so each button dismisses
                // explicitly through dismissDialog.
                builder.setCancelable(false);
                builder.setAllowDismiss(false);
                builder.setListener(new AmbiDialogBuilder.DialogCallback() {
                    @Override
                    public void onPositive() {
                        // Set before reporting, so the onDismiss triggered by dismissDialog sees a
                        // reported button and does not add a second CANCEL.
                        buttonReported = true;
                        if (listener != null) {
                            listener.onResult(DialogListener.ButtonAction.CONFIRM, 0, "", "");
                        }
                        dismissDialog();
                    }

                    @Override
                    public void onNegative() {
                        buttonReported = true;
                        if (listener != null) {
                            listener.onResult(DialogListener.ButtonAction.CANCEL, 0, "", "");
                        }
                        dismissDialog();
                    }
                });
                builder.setOnDismissListener(this);
                break;

            case 2:
                final View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_slider, null);
                builder.setCustomView(layout);
                final TextView titleView = (TextView) layout.findViewById(R.id.dialog_seekbar_title);

                final SeekBar seekBar = (SeekBar) layout.findViewById(R.id.dialog_seekbar);
                // The bar runs from 0 to maxValue, and the shown and reported value is progress +
                // offset. For example, with max 14, offset 16 and current 8, the bar starts at 8
                // and reports 24.
                seekBar.setMax(maxValue);
                seekBar.setProgress(currentIndex);
                // The listener is attached after setProgress, so the initial position is not
                // written into the title. The title keeps the layout's text until the first
                // change.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        titleView.setText(String.valueOf(i + offset) + unit);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // A type 2 dialog has no button callbacks, so any dismissal reports CONFIRM with
                // the bar's final value plus offset.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onResult(DialogListener.ButtonAction.CONFIRM, seekBar.getProgress() + offset, "", "");
                        }
                    }
                });
                break;

            case 3:
                // The adapter gets no click listener, so the rows only display the choices and
                // report nothing.
                ToggleAdapter toggleAdapter = new ToggleAdapter(getActivity(), choices);
                builder.setAdapter(toggleAdapter, null);
                break;

            case 4:
                // Capitalizes a copied array for display, leaving the choices list itself
                // unchanged. The index reported on click still matches the choices list.
                String list[] = choices.toArray(new String[choices.size()]);
                for (int i = 0; i < list.length; i++) {
                    list[i] = AmbiUtils.capitalize(list[i]);
                }

                builder.setSelectedIndex(currentIndex);
                builder.setChoiceItems(list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                        // Stored so that a later showing of this same object preselects the last
                        // choice. Dismissing without a click reports nothing, because type 4
                        // registers no dismiss listener.
                        currentIndex = which;
                        if (listener != null) {
                            listener.onResult(DialogListener.ButtonAction.CONFIRM, which, "", "");
                        }

                        dismissDialog();
                    }
                });
                break;

            case 5:
                final View pwdLayout =
                      getActivity().getLayoutInflater().inflate(R.layout.config_wifi_dialog, null);
                final EditText passwordEdit =
                      (EditText) pwdLayout.findViewById(R.id.config_wifi_dialog_edit);
                builder.setCustomView(pwdLayout);
                passwordEdit.requestFocus();

                final CheckBox pwdCheck = ((CheckBox) pwdLayout.findViewById(R.id.config_wifi_dialog_show_pwd));
                pwdCheck.setChecked(false);
                // The password starts masked to match the unchecked box. Checking the box removes
                // the transformation, and unchecking restores a new one.
                passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
                pwdCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                     @Override
                     public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                         if (isChecked) {
                             passwordEdit.setTransformationMethod(null);
                         }
                         else {
                             passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
                         }
                     }
                });
                 // Only the positive action is handled here. It reports the untrimmed text as
                 // okInput and then dismisses.
                 builder.setListener(new AmbiDialogBuilder.DialogCallback() {
                     @Override
                     public void onPositive() {
                         if (listener != null) {
                             listener.onResult(DialogListener.ButtonAction.CONFIRM, 0,
                                   passwordEdit.getText().toString(), "");
                         }
                         dismissDialog();
                     }
                 });
                break;

            case 6:
                View twoButtons =
                      getActivity().getLayoutInflater().inflate(R.layout.config_location_rename_dialog, null);
                builder.setCustomView(twoButtons);
                final EditText nameEdit = (EditText) twoButtons.findViewById(R.id.config_location_rename_dialog_edit);

                // Confirm stays disabled until a non-blank name is entered
                confirmEnabled = false;
                builder.setAllowDismiss(false);
                nameEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Trims before testing, so "   " keeps confirm disabled and " Kitchen "
                        // enables it. `dialog` is already set here, because text can only change
                        // after create() and show() have run.
                        confirmEnabled = !nameEdit.getText().toString().trim().isEmpty();
                        if (confirmEnabled) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }
                        else {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        }
                    }
                });
                builder.setListener(new AmbiDialogBuilder.DialogCallback() {
                    @Override
                    public void onPositive() {
                        // Checked again, so a positive callback while the text is blank neither
                        // reports nor dismisses. The reported name is trimmed, as in the example
                        // above.
                        if (confirmEnabled) {
                            if (listener != null) {
                                listener.onResult(DialogListener.ButtonAction.CONFIRM, 0,
                                    nameEdit.getText().toString().trim(), "");
                            }
                            dismissDialog();
                        }
                    }

                    @Override
                    public void onNegative() {
                        // Cancelling reports nothing to the listener; it only dismisses.
                        dismissDialog();
                    }
                });
                break;

            case 7:
                builder.setTitleHint(getResources().getColor(R.color.ambi_legend_background));

                ListAdapter adapter = new ListAdapter() {
                    @Override
                    public int getCount() {
                        // The row count comes from legendTitles alone, so iconIds and iconIds2
                        // must be at least that long, since getView indexes all three with the
                        // same position.
                        return legendTitles.length;
                    }

                    @Override
                    public Object getItem(int i) {
                        return null;
                    }

                    @Override
                    public long getItemId(int i) {
                        return 0;
                    }

                    @Override
                    public boolean hasStableIds() {
                        return false;
                    }

                    @Override
                    public View getView(int pos, View view, ViewGroup viewGroup) {

                        // Reuses a recycled row when the list passes one, and inflates
                        // dialog_legend_item only when it does not.
                        if (view == null) {
                            view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_legend_item, null);
                        }

                        TextView text = (TextView) view.findViewById(R.id.dialog_legend_title);
                        ImageView img = (ImageView) view.findViewById(R.id.dialog_legend_image_1);
                        ImageView img2 = (ImageView) view.findViewById(R.id.dialog_legend_image_2);

                        text.setText(legendTitles[pos]);
                        img.setImageResource(iconIds[pos]);
                        img2.setImageResource(iconIds2[pos]);

                        return view;
                    }

                    @Override
                    public int getItemViewType(int i) {
                        return 0;
                    }

                    @Override
                    public int getViewTypeCount() {
                        return 1;
                    }

                    @Override
                    public boolean isEmpty() {
                        // Counts as empty when there are no icons, or when there are no titles.
                        return (iconIds == null || legendTitles.length == 0);
                    }

                    @Override
                    public void registerDataSetObserver(DataSetObserver dataSetObserver) {

                    }

                    @Override
                    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

                    }

                    @Override
                    public boolean areAllItemsEnabled() {
                        return false;
                    }

                    // Every legend row is disabled, so the list cannot be clicked and only
                    // displays.
                    @Override
                    public boolean isEnabled(int i) {
                        return false;
                    }
                };
                builder.setAdapter(adapter, null);
                // Unlike types 1 and 9, the legend can be cancelled, and it reports no result on
                // dismissal.
                builder.setCancelable(true);
                break;

             case 8:
                 View wifiNetworkDialog =
                         getActivity().getLayoutInflater().inflate(R.layout.config_wifi_network_dialog, null);
                 final EditText ssidEdit =
                         (EditText) wifiNetworkDialog.findViewById(R.id.wifi_ssid_edit);
                 final EditText ssidPasswordEdit =
                         (EditText) wifiNetworkDialog.findViewById(R.id.wifi_password_edit);
                 builder.setCustomView(wifiNetworkDialog);

                  // The SSID field takes focus first. The show-password box only switches the
                  // password field's transformation and leaves the SSID as typed.
                  ssidEdit.requestFocus();
                  final CheckBox showPasswordCheck =
                          (CheckBox) wifiNetworkDialog.findViewById(R.id.config_wifi_dialog_show_pwd);
                  showPasswordCheck.setChecked(false);
                  showPasswordCheck
                  .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                              if (isChecked) {
                                  ssidPasswordEdit.setTransformationMethod(null);
                              }
                              else {
                                  ssidPasswordEdit.setTransformationMethod(new PasswordTransformationMethod());
                              }
                        }
                  });
                  builder.setListener(new AmbiDialogBuilder.DialogCallback() {
                     @Override
                     public void onPositive() {
                         // Both values are read untrimmed. The SSID goes out as okInput and the
                         // password as koInput.
                         String pass = ssidPasswordEdit.getText().toString();
                         String ssid = ssidEdit.getText().toString();
                         if (listener != null) {
                            listener.onResult(DialogListener.ButtonAction.CONFIRM, 0, ssid, pass);

                         }
                        dismissDialog();
                     }
                  });
                  break;

            case 9:
                // The permission dialog cannot be cancelled, so the positive button is the only
                // way it reports, always CONFIRM.
                builder.setCancelable(false);
                builder.setAllowDismiss(false);
                View permissionRequest =
                        getActivity().getLayoutInflater().inflate(R.layout.dialog_permission_request, null);
                permissionRequest.setId(R.id.smartEventPermissionRequestDialogId);
                builder.setCustomView(permissionRequest);
                builder.setListener(new AmbiDialogBuilder.DialogCallback() {
                    @Override
                    public void onPositive() {
                        if (listener != null) {
                            listener.onResult(DialogListener.ButtonAction.CONFIRM, 0, "", "");
                        }
                        dismissDialog();
                    }
                });
                // Rows 1 to 3 pair with permissionContent1 to 3 and permissionAction1 to 3.
                // describePermissions labels these rows location, notification and battery.
                bindPermissionRow(permissionRequest.findViewById(R.id.permission_dialog_request1),
                      permissionContent1,
                      permissionAction1);
                bindPermissionRow(permissionRequest.findViewById(R.id.permission_dialog_request2),
                        permissionContent2,
                        permissionAction2);
                bindPermissionRow(permissionRequest.findViewById(R.id.permission_dialog_request3),
                        permissionContent3,
                        permissionAction3);
                break;
        }

        // The fields default to "" from the Bundle, so a missing title, message or button text is
        // simply left out of the dialog.
        if (!title.isEmpty()) {
            builder.setTitle(title);
        }

        if (!content.isEmpty()) {
            builder.setMessageText(content);
        }

        if (!okText.isEmpty()) {
            builder.setPositiveText(okText);
        }

        if (!koText.isEmpty()) {
            builder.setNegativeText(koText);
        }

        // The `dialog` field is assigned here. dismissDialog, the type 6 text watcher and
        // isDialogShowing all depend on it.
        dialog = builder.create();
        dialog.show();

      // This has to run after show(), because an AlertDialog's buttons only exist once it is
      // shown. This is what makes confirm start out disabled for type 6.
      if (type == 6 && !confirmEnabled) {
          dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
      }
    }

    /**
     * A row is shown only when both its content and its action are non-empty. Its visibility then
     * follows updatePermissionRow, so a permission that is already satisfied stays hidden.
     * Otherwise the row is removed from the layout with GONE.
     */
    private void bindPermissionRow(View permissionRow, String content, final String action) {
        if (!content.isEmpty() && !action.isEmpty()) {
            updatePermissionRow(permissionRow, action);
            ((TextView) permissionRow.findViewById(R.id.permission_content)).setText(content);
            permissionRow.findViewById(R.id.permission_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (action.equals("location")) {
                        // Recorded before any request, so callers can read it through
                        // isRationaleRequested after the tap.
                        rationaleRequested =
                            ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
                        // If the runtime permission is missing, both fine and coarse location are
                        // requested with request code 99. Only when the permission is already held
                        // or not needed does it fall through to the location-mode check.
                        if (LocationUtils.needsRuntimePermissions() && !LocationUtils.hasLocationPermission(false, true)) {
                            LocationUtils.requestPermissions(getActivity(), new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
                            }, 99);
                        }
                        else if (LocationUtils.getLocationMode(getActivity()) <= 1) {
                            // Reached when getLocationMode reports 1 or less. Both flags are set
                            // only when openSettings reports success.
                            boolean result = LocationUtils.openSettings(getActivity(), Settings.ACTION_LOCATION_SOURCE_SETTINGS, true);
                            if (result) {
                                permissionGranted = true;
                                locationGranted = true;
                            }
                        }
                    }
                    else if (action.equals("notification")) {
                        if (LocationUtils.openNotificationSettings(getActivity())) {
                            permissionGranted = true;
                        }
                    }
                    else {
                        // Any other action string is passed to openSettings as a settings action,
                        // for example Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, which
                        // updatePermissionRow also recognises.
                        boolean result = LocationUtils.openSettings(getActivity(), action, true);
                        if (result) {
                            permissionGranted = true;
                        }
                    }
                }
            });
        }
        else {
            permissionRow.setVisibility(View.GONE);
        }
    }

    /**
     * Re-checks all three rows and updates their visibility as a side effect, then returns
     * something like "location=true notification=false battery=false". The labels are fixed by row
     * position, not read from each row's action.
     */
    public String describePermissions(View permissionRequest) {
        boolean b1 = updatePermissionRow(permissionRequest.findViewById(R.id.permission_dialog_request1),
              permissionAction1);
        boolean b2 = updatePermissionRow(permissionRequest.findViewById(R.id.permission_dialog_request2),
              permissionAction2);
        boolean b3 = updatePermissionRow(permissionRequest.findViewById(R.id.permission_dialog_request3),
              permissionAction3);
        return "location=" + Boolean.toString(b1) + " notification=" + Boolean.toString(b2) + " battery=" + Boolean.toString(b3);
    }

    // Hides the row when its permission is already satisfied; returns whether it is
    private boolean updatePermissionRow(View permissionRow, String action) {
        if (action.equals("location")) {
            if (LocationUtils.hasLocationPermission(true, true)) {
                permissionRow.setVisibility(View.GONE);
                return true;
            }
            else {
                permissionRow.setVisibility(View.VISIBLE);
                return false;
            }
        }
        else if (action.equals("notification")) {
            if (LocationUtils.areNotificationsEnabled(getActivity())) {
                permissionRow.setVisibility(View.GONE);
                return true;
            }
            else {
                permissionRow.setVisibility(View.VISIBLE);
                return false;
            }
        }
        else if (action.equals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) {
            if (LocationUtils.isIgnoringBatteryOptimizations(getActivity())) {
                permissionRow.setVisibility(View.GONE);
                return true;
            }
            else {
                permissionRow.setVisibility(View.VISIBLE);
                return false;
            }
        }
        // An empty or unrecognised action falls through to here. It leaves the row's visibility
        // unchanged, so a row hidden by bindPermissionRow stays hidden, and reports false.
        return false;
    }
}
