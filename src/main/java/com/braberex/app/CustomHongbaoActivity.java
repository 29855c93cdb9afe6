/*
 * Builds a form where the stored user applies for a CustomHongbao: a name, an estimated client
 * volume, a distance, a date range, a daily time window and a list of saved location pointers.
 * onCreate loads the user and an API client, fills every spinner from lists the API returns and
 * draws the user's pointers as buttons. If an application already exists, it copies its values
 * back into the form and, unless it is approved, hides and disables the pointer controls. Pointers
 * are added from the device location and deleted through a confirm dialog, each change followed by
 * a redraw from the server. submitApplication checks the form, turns dates into local-midnight
 * milliseconds and times into milliseconds past midnight, and saves through the API.
 */
package com.braberex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.braberex.api.handler.API;
import com.braberex.model.CustomHongbao;
import com.braberex.model.CustomPointer;
import com.braberex.model.User;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CustomHongbaoActivity extends AppCompatActivity {

    /**
     * Stored user read in initApp; its uuid goes with every save, lookup and delete sent through
     * the API.
     */
    private User user;
    /**
     * Created in initApp, which must run before any spinner loader or renderPointer, since those
     * call it at once.
     */
    private API cloudAPI;
    /**
     * Handle from DatabaseAccess.getInstance, used here only to read the user.
     */
    private DatabaseAccess dbAccess;

    /**
     * Entity name field; submitApplication trims and checks it, and renderInfo fills it from a
     * saved application.
     */
    private EditText custom_hongbao_entity_name_txt;

    /**
     * The spinners without a 2 hold the start date and time; those ending in 2 hold the end date
     * and time, filled from the same API lists.
     */
    private Spinner spinEstClient;
    private Spinner spinYear;
    private Spinner spinMonth;
    private Spinner spinDay;
    private Spinner spinYear2;
    private Spinner spinMonth2;
    private Spinner spinDay2;
    private Spinner distance;

    private Spinner spinHour;
    private Spinner spinMinitue;
    private Spinner spinHour2;
    private Spinner spinMinute2;

    /**
     * Container for the pointer buttons; renderPointer resizes it, and removeAllButtons and
     * disableButtons walk its children.
     */
    private RelativeLayout custom_hongbao_pointer_RelativeLayout;

    /**
     * Last list fetched by renderPointer; submitApplication refuses to send while it is empty.
     */
    private List<CustomPointer> customPointers;

    private ScrollView scrollView;

    /**
     * Latest fix stored by the UserLocation callback; it stays null until one arrives.
     */
    private Location location;

    /**
     * Its text is replaced by the reverse-geocoded address line in setLocation.
     */
    private Button issueHongbao_showAddress_btn;

    /**
     * Request code passed with the runtime location permission request.
     */
    int MY_PERMISSIONS_REQUEST_LOCATION = 44;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_hongbao);

        // Must come first: the loaders below call cloudAPI and renderPointer reads user.
        initApp();

        custom_hongbao_entity_name_txt = findViewById(R.id.custom_hongbao_entity_name_txt);

        // Each loader finds its spinner, fills it from an API list and selects item 0, so the form
        // starts on the first entry of every list.
        getHongbaoDistanceDropdownlist();
        getYearDropdownlist();
        getMonthDropdownlist();
        getDayDropdownlist();

        getYearTDropdownlist();
        getMonthTDropdownlist();
        getDayTDropdownlist();

        getHourDropdownlist();
        getMinuteDropdownlist();
        getHourTDropdownlist();
        getMinuteTDropdownlist();
        getEstClientDropdownlist();

        scrollView = findViewById(R.id.issueCustomHongbao_scrollView);

        ImageButton issueHongbao_close_btn = findViewById(R.id.issueCustomHongbao_close_btn);
        issueHongbao_close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToWalletActivity();
            }
        });

        issueHongbao_showAddress_btn = findViewById(R.id.issueCustomHongbao_showAddress_btn);
        issueHongbao_showAddress_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddress();
            }
        });

        // Looked up before renderPointer, which sizes it and adds buttons to it.
        custom_hongbao_pointer_RelativeLayout = findViewById(R.id.custom_hongbao_pointer_RelativeLayout);

        // Pointer buttons are drawn before renderInfo so that disableButtons, called from there,
        // finds them.
        renderPointer();

        // Runs after every spinner has an adapter, because it moves their selections to the saved
        // application's values.
        renderInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starts a fresh location lookup, or asks for permission, each time the screen comes to
        // the front.
        initializeLocationManager();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Labels the address button from the last stored fix as the screen leaves the foreground.
        setLocation();
    }

    /**
     * Click handler; the clicked view is ignored. Checks run in order and the first failure shows
     * a warning and stops: empty name, no pointers, start date after end date, then start time not
     * before end time.
     */
    public void submitApplication(View _Button) {

        // Surrounding spaces are trimmed, so a name of only spaces counts as empty.
        String entityName = custom_hongbao_entity_name_txt.getText().toString().trim();
        if (entityName.equals("")) {
            showMessageDialog(getApplicationContext().getString(R.string.warning),
                    getApplicationContext().getString(R.string.entity_name_empty));
            custom_hongbao_entity_name_txt.requestFocus();
            scrollView.smoothScrollTo(custom_hongbao_entity_name_txt.getLeft(), custom_hongbao_entity_name_txt.getTop());
            return;
        }
         // customPointers is the list from the last renderPointer call, which addPoints and
         // deletes refresh.
         if (customPointers.size() == 0) {
             showMessageDialog(getApplicationContext().getString(R.string.warning),
                     getApplicationContext().getString(R.string.custom_pointer_empty));
             return;
         }
        // Any parse or lookup failure in this block ends here. It is printed, and the screen stays
        // open with the failure message.
        try {

            // A new formatter is lenient by default, so an impossible day rolls over: 2024/4/31
            // parses as 1 May 2024.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");

            String year = spinYear.getSelectedItem().toString().trim();
            String month = spinMonth.getSelectedItem().toString().trim();
            String day = spinDay.getSelectedItem().toString().trim();
            // Spinner texts are joined as they are, e.g. 2024, 5 and 9 give 2024/5/9; single-digit
            // month and day still parse, as the slashes separate the fields.
            String str = year + "/" + month + "/" + day;
            // SimpleDateFormat parses in the device time zone, so each date becomes local midnight
            // of the chosen day. A value the format cannot parse throws, and the catch below shows
            // the failure message.
            Date _startDate = formatter.parse(str);

            String year2 = spinYear2.getSelectedItem().toString().trim();
            String month2 = spinMonth2.getSelectedItem().toString().trim();
            String day2 = spinDay2.getSelectedItem().toString().trim();
            String str2 = year2 + "/" + month2 + "/" + day2;
            Date _endDate = formatter.parse(str2);

            long startDate = _startDate.getTime();
            long endDate = _endDate.getTime();

            // Equal dates pass, so a one-day range has start and end on the same midnight.
            if (startDate > endDate) {
                showMessageDialog(getApplicationContext().getString(R.string.warning),
                        getApplicationContext().getString(R.string.start_date_later_end));
                return;
            }

            String hour = spinHour.getSelectedItem().toString().trim();
            String hour2 = spinHour2.getSelectedItem().toString().trim();

            String minute = spinMinitue.getSelectedItem().toString().trim();
            String minute2 = spinMinute2.getSelectedItem().toString().trim();

            // A non-numeric entry throws NumberFormatException, which the catch turns into the
            // failure message.
            int startTimeHour = Integer.parseInt(hour);
            int endTimeHour = Integer.parseInt(hour2);

            int startTimeMinute = Integer.parseInt(minute);
            int endTimeMinute = Integer.parseInt(minute2);

            // Milliseconds past midnight, e.g. 9:30 gives 9 × 3600000 + 30 × 60000 = 34200000;
            // even 23:59 is 86340000, well within int range.
            int startTime = (startTimeHour * 3600000) + (startTimeMinute * 60000);
            int endTime = (endTimeHour * 3600000) + (endTimeMinute * 60000);

            // Equal times are rejected as well, so 9:30 to 9:30 fails.
            if (startTime >= endTime) {
                showMessageDialog(getApplicationContext().getString(R.string.warning),
                        getApplicationContext().getString(R.string.start_time_later_end));
                return;
            }

            // No pointers are set on this object; addPoints saves them one by one.
            CustomHongbao customHongbao = new CustomHongbao();
            customHongbao.setUuid(user.getUuid());
            customHongbao.setName(entityName);
            customHongbao.setClientVolume(spinEstClient.getSelectedItem().toString().trim());
            customHongbao.setStartDate(startDate);
            customHongbao.setEndDate(endDate);
            // The distance text must parse as an int; otherwise the catch shows the failure
            // message.
            customHongbao.setDistance(Integer.parseInt(distance.getSelectedItem().toString().trim()));
            customHongbao.setStartTime(startTime);
            customHongbao.setEndTime(endTime);

            // On success the dialog's OK closes the screen; on failure it stays open with the form
            // as entered.
            if (cloudAPI.saveCustomHongbao(customHongbao)) {
                showMessageDialogAndClose(getApplicationContext().getString(R.string.warning),
                        getApplicationContext().getString(R.string.submit_custom_application));
            } else {
                showMessageDialog(getApplicationContext().getString(R.string.warning),
                        getApplicationContext().getString(R.string.failedmessage));
            }
        } catch (Exception e) {
            e.printStackTrace();
            showMessageDialog(getApplicationContext().getString(R.string.warning),
                    getApplicationContext().getString(R.string.failedmessage));
        }
    }

    /**
     * Click handler that saves the stored fix as a new pointer for the user and redraws the list
     * from the server.
     */
    public void addPoints(View _Button) {

        // This also starts a new lookup; the check below sees whatever fix the callback has stored
        // so far.
        initializeLocationManager();
        // Before the first fix, or without the location permission, there is nothing to save.
        if (location == null) {
            showMessageDialog(getApplicationContext().getString(R.string.warning),
                    getApplicationContext().getString(R.string.fetch_user_curr_position_error));
            return;
        }

        CustomPointer customPointer = new CustomPointer();
        customPointer.setUuid(user.getUuid());
        // new BigDecimal(double) keeps the exact binary value of the double, so the figure can
        // carry many more digits than the fix prints with.
        customPointer.setLatitude(new BigDecimal(location.getLatitude()));
        customPointer.setLongitude(new BigDecimal(location.getLongitude()));

        cloudAPI.saveNewCustPointer(customPointer);
        // The redraw refetches, so the list shows what the server holds after the save.
        renderPointer();
    }

    /**
     * The API list is copied into an array for the adapter; the chosen text is parsed as an int in
     * submitApplication and matched back by getDistancePosition in renderInfo.
     */
    public void getHongbaoDistanceDropdownlist() {
        distance = findViewById(R.id.custom_hongbao_distance_DropdownList);

        List<String> disList = cloudAPI.getDistance();

        String[] disItems = new String[disList.size()];

        for (int i = 0; i < disList.size(); i++) {
            disItems[i] = disList.get(i);
        }

        ArrayAdapter _adapter =new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, disItems);

        _adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        distance.setAdapter(_adapter);
        distance.setSelection(0);
    }

    /**
     * Start year; renderInfo maps a saved year back to a position through getYearPosition.
     */
    public void getYearDropdownlist() {
        spinYear = findViewById(R.id.custom_hongbao_year);

        List<String> yearList = cloudAPI.getYearList();

        String[] yearItems = new String[yearList.size()];

        for (int i = 0; i < yearList.size(); i++) {
            yearItems[i] = yearList.get(i);
        }

        ArrayAdapter _adapter =new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, yearItems);

        _adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinYear.setAdapter(_adapter);
        spinYear.setSelection(0);
    }

    /**
     * Start month; renderInfo selects Calendar.MONTH directly, which is zero-based, so January
     * goes to position 0.
     */
    public void getMonthDropdownlist() {
        spinMonth = findViewById(R.id.custom_hongbao_month);

        List<String> monthList = cloudAPI.getMonthList();

        String[] monthItems = new String[monthList.size()];

        for (int i = 0; i < monthList.size(); i++) {
            monthItems[i] = monthList.get(i);
        }

        ArrayAdapter _adapter =new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, monthItems);

        _adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinMonth.setAdapter(_adapter);
        spinMonth.setSelection(0);
    }

    /**
     * Start day; renderInfo selects the day of month minus one, so day 1 goes to position 0.
     */
    public void getDayDropdownlist() {
        spinDay = findViewById(R.id.custom_hongbao_day);

        List<String> dayList = cloudAPI.getDayList();

        String[] dayItems = new String[dayList.size()];

        for (int i = 0; i < dayList.size(); i++) {
            dayItems[i] = dayList.get(i);
        }

        ArrayAdapter _adapter =new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, dayItems);

        _adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinDay.setAdapter(_adapter);
        spinDay.setSelection(0);
    }

    /**
     * End year, filled from its own getYearList call with the same items as the start year.
     */
    public void getYearTDropdownlist() {
        spinYear2 = findViewById(R.id.custom_hongbao_year2);

        List<String> yearList = cloudAPI.getYearList();

        String[] yearItems = new String[yearList.size()];

        for (int i = 0; i < yearList.size(); i++) {
            yearItems[i] = yearList.get(i);
        }

        ArrayAdapter _adapter =new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, yearItems);

        _adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinYear2.setAdapter(_adapter);
        spinYear2.setSelection(0);
    }

    /**
     * End month, positioned by renderInfo in the same zero-based way as the start month.
     */
    public void getMonthTDropdownlist() {
        spinMonth2 = findViewById(R.id.custom_hongbao_month2);

        List<String> monthList = cloudAPI.getMonthList();

        String[] monthItems = new String[monthList.size()];

        for (int i = 0; i < monthList.size(); i++) {
            monthItems[i] = monthList.get(i);
        }

        ArrayAdapter _adapter =new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, monthItems);

        _adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinMonth2.setAdapter(_adapter);
        spinMonth2.setSelection(0);
    }

    /**
     * End day, positioned by renderInfo as the day of month minus one.
     */
    public void getDayTDropdownlist() {
        spinDay2 = findViewById(R.id.custom_hongbao_day2);

        List<String> dayList = cloudAPI.getDayList();

        String[] dayItems = new String[dayList.size()];

        for (int i = 0; i < dayList.size(); i++) {
            dayItems[i] = dayList.get(i);
        }

        ArrayAdapter _adapter =new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, dayItems);

        _adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinDay2.setAdapter(_adapter);
        spinDay2.setSelection(0);
    }

    /**
     * Start hour; its text must parse as an int in submitApplication.
     */
    public void getHourDropdownlist() {
        spinHour = findViewById(R.id.custom_hongbao_hour);

        List<String> hourList = cloudAPI.getHourList();

        String[] hourItems = new String[hourList.size()];

        for (int i = 0; i < hourList.size(); i++) {
            hourItems[i] = hourList.get(i);
        }

        ArrayAdapter _adapter =new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, hourItems);

        _adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinHour.setAdapter(_adapter);
        spinHour.setSelection(0);
    }

    /**
     * Start minute; renderInfo maps saved minutes back with getMinutePosition.
     */
    public void getMinuteDropdownlist() {
        spinMinitue = findViewById(R.id.custom_hongbao_minute);

        List<String> miniuteList = cloudAPI.getMinuteList();

        String[] minuteItems = new String[miniuteList.size()];

        for (int i = 0; i < miniuteList.size(); i++) {
            minuteItems[i] = miniuteList.get(i);
        }

        ArrayAdapter _adapter =new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, minuteItems);

        _adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinMinitue.setAdapter(_adapter);
        spinMinitue.setSelection(0);
    }

    /**
     * End hour, filled from the same kind of list as the start hour.
     */
    public void getHourTDropdownlist() {
        spinHour2 = findViewById(R.id.custom_hongbao_hour2);

        List<String> hourList = cloudAPI.getHourList();

        String[] hourItems = new String[hourList.size()];

        for (int i = 0; i < hourList.size(); i++) {
            hourItems[i] = hourList.get(i);
        }

        ArrayAdapter _adapter =new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, hourItems);

        _adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinHour2.setAdapter(_adapter);
        spinHour2.setSelection(0);
    }

    /**
     * End minute, mapped back by getMinutePosition like the start minute.
     */
    public void getMinuteTDropdownlist() {
        spinMinute2 = findViewById(R.id.custom_hongbao_minute2);

        List<String> miniuteList = cloudAPI.getMinuteList();

        String[] minuteItems = new String[miniuteList.size()];

        for (int i = 0; i < miniuteList.size(); i++) {
            minuteItems[i] = miniuteList.get(i);
        }

        ArrayAdapter _adapter =new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, minuteItems);

        _adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinMinute2.setAdapter(_adapter);
        spinMinute2.setSelection(0);
    }

    /**
     * The selected text is sent as the client volume and mapped back with getEstClientPostion.
     */
    public void getEstClientDropdownlist() {
        spinEstClient = findViewById(R.id.custom_hongbao_estimate_client);

        List<String> estClientList = cloudAPI.getEstClientList();

        String[] estClientItems = new String[estClientList.size()];

        for (int i = 0; i < estClientList.size(); i++) {
            estClientItems[i] = estClientList.get(i);
        }

        ArrayAdapter _adapter =new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, estClientItems);

        _adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinEstClient.setAdapter(_adapter);
        spinEstClient.setSelection(0);
    }

    /**
     * Close button handler; it only finishes this activity, which returns to the screen below it
     * in the back stack.
     */
    private void goToWalletActivity() {
        finish();
    }

    /**
     * Called from the OK button of the success dialog.
     */
    public void closeCurrentPage() {
        finish();
    }

    /**
     * Address button handler; it uses the stored fix and does not start a new lookup.
     */
    private void showAddress() {
        setLocation();
    }

    /**
     * From API 21 (LOLLIPOP) on, asks for location access when neither fine nor coarse is granted;
     * holding either one is enough to start a lookup whose callback stores the fix. Below API 21
     * it does nothing, so location stays null.
     */
    private void initializeLocationManager() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int permission1 = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");
            int permission2 = ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION"
            );
            if (permission1 != PackageManager.PERMISSION_GRANTED
                    && permission2 != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                                "android.permission.ACCESS_COARSE_LOCATION",
                                "android.permission.ACCESS_FINE_LOCATION"},
                        MY_PERMISSIONS_REQUEST_LOCATION
                );
            } else {
                // The callback replaces location on each delivery, so later reads see the newest
                // fix.
                UserLocation.LocationResult locationResult = new UserLocation.LocationResult() {
                    @Override
                    public void gotLocation(Location _location) {
                        location = _location;
                    }
                };
                UserLocation userLocation = new UserLocation(getApplicationContext());
                userLocation.getLocation(this, locationResult);
            }
        }
    }

    /**
     * Reverse-geocodes the stored fix; with no fix, an I/O failure or no result, the button keeps
     * its text.
     */
    private void setLocation() {
        if (location != null) {
            Geocoder geocoder = new Geocoder(this);
            List<Address> addressList = null;

            try {
                // Asks for at most one result; the call runs on this thread and throws IOException
                // when the geocoding service cannot be reached.
                addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (addressList != null && addressList.size() > 0) {
                // Each address overwrites the button text, so the last one wins. With a limit of
                // 1, that is the only one. An address without a line leaves the text unchanged.
                for (int i = 0; i < addressList.size(); i++) {
                    String fullAddr =  addressList.get(i).getAddressLine(0);
                    if (fullAddr != null) {
                        issueHongbao_showAddress_btn.setText(fullAddr.trim());
                    }
                }
            }
        }
    }

    /**
     * The OK listener is empty because the dialog dismisses itself when a button is pressed.
     */
    private void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .create()
                .show();
    }

    /**
     * Same dialog, but OK finishes the activity; used only after a successful save.
     */
    private void showMessageDialogAndClose(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        closeCurrentPage();
                    }
                })
                .create()
                .show();
    }

    /**
     * Builds the API client and reads the stored user; onCreate calls it before anything else that
     * uses either.
     */
    public void initApp() {
        cloudAPI = new API();

        dbAccess = DatabaseAccess.getInstance(getApplicationContext());
        user = dbAccess.getUser();
    }

    /**
     * Loads the user's existing application and copies it into the form; with none, the form keeps
     * the loaders' defaults. The send button is hidden unless the application is approved, when it
     * reappears as a modify button. Any exception is printed and filling stops at that point.
     */
    public void renderInfo() {
        try {
            CustomHongbao customHongbao = new CustomHongbao();
            customHongbao.setUuid(user.getUuid());

            customHongbao = cloudAPI.getCustomHongbao(customHongbao);
            if (customHongbao != null) {
                TextView custom_hongbao_confirmation_txtView = findViewById(R.id.custom_hongbao_confirmation_txtView);
                Button sendbtn = findViewById(R.id.issueHongbao_send_btn);
                sendbtn.setVisibility(View.INVISIBLE);
                String confirmationTxt = getString(R.string.custom_hongbao_pending);
                custom_hongbao_entity_name_txt.setText(customHongbao.getName());
                spinEstClient.setSelection(cloudAPI.getEstClientPostion(customHongbao.getClientVolume()));
                distance.setSelection(cloudAPI.getDistancePosition(customHongbao.getDistance()));
                // Approval 1 means approved, -1 denied; any other value keeps the pending text.
                if (customHongbao.getApproved() == 1) {
                    confirmationTxt = getString(R.string.custom_hongbao_approved);
                    sendbtn.setText(getString(R.string.modify));
                    sendbtn.setVisibility(View.VISIBLE);
                } else if (customHongbao.getApproved() == -1) {
                    confirmationTxt = getString(R.string.custom_hongbao_denied);
                }
                // Unless approved, the add-pointer button is hidden and every button already in
                // the pointer area is disabled, so pointers cannot be deleted either.
                if (customHongbao.getApproved() != 1) {
                    Button custom_hongbao_pointerBtn = findViewById(R.id.custom_hongbao_pointerBtn);
                    custom_hongbao_pointerBtn.setVisibility(View.INVISIBLE);
                    disableButtons();
                }
                custom_hongbao_confirmation_txtView.setText(confirmationTxt);
                // Dates are read in the device time zone, matching how submitApplication built
                // them, so local midnight maps back to the same calendar day.
                Calendar startDate = Calendar.getInstance();
                startDate.setTimeInMillis(customHongbao.getStartDate());
                spinYear.setSelection(cloudAPI.getYearPosition(startDate.get(Calendar.YEAR)));
                spinMonth.setSelection(startDate.get(Calendar.MONTH));
                spinDay.setSelection(startDate.get(Calendar.DAY_OF_MONTH) - 1);
                Calendar endDate = Calendar.getInstance();
                endDate.setTimeInMillis(customHongbao.getEndDate());
                spinYear2.setSelection(cloudAPI.getYearPosition(endDate.get(Calendar.YEAR)));
                spinMonth2.setSelection(endDate.get(Calendar.MONTH));
                spinDay2.setSelection(endDate.get(Calendar.DAY_OF_MONTH) - 1);
                // Splits milliseconds past midnight back into hour and minute, e.g. 34200000 gives
                // 9 h and (34200000 - 32400000) / 60000 = 30 min.
                int startTimeHour = (int) (customHongbao.getStartTime() / (3600000));
                int startTimeMinute = (int) ((customHongbao.getStartTime() - (startTimeHour * 3600000)) / 60000);
                int endTimeHour = (int) (customHongbao.getEndTime() / (3600000));
                int endTimeMinute = (int) ((customHongbao.getEndTime() - (endTimeHour * 3600000)) / 60000);
                // Hour positions are taken as the hour minus one, so 9 h selects position 8.
                spinHour.setSelection(startTimeHour - 1);
                spinHour2.setSelection(endTimeHour - 1);
                spinMinitue.setSelection(cloudAPI.getMinutePosition(startTimeMinute));
                spinMinute2.setSelection(cloudAPI.getMinutePosition(endTimeMinute));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refetches the user's pointers, clears the old pointer buttons and draws one per pointer,
     * numbered from 1 and stacked 100 px apart from the top. The area is 350 px tall and grows 130
     * px for each pointer past the second, e.g. 4 pointers give 350 + 2 × 130 = 610.
     */
    public void renderPointer() {
        customPointers = cloudAPI.getCustomPointers(user);

        removeAllButtons();

        int currHeight = 350;
        custom_hongbao_pointer_RelativeLayout.getLayoutParams().height = currHeight;
        if (customPointers != null) {
            currHeight = custom_hongbao_pointer_RelativeLayout.getLayoutParams().height;
            // Buttons span the screen width minus 30 px, read from system display metrics; the 500
            // fallback applies only to a negative result.
            int width = Resources.getSystem().getDisplayMetrics().widthPixels - 30;

            width = (width < 0) ? 500 : width;

            if (customPointers.size() > 2) {
                currHeight = currHeight + ((customPointers.size() - 2) * 130);
            }

            custom_hongbao_pointer_RelativeLayout.getLayoutParams().height = currHeight;
            // The layout params were changed in place, so requestLayout is needed for the new
            // height to take effect.
            custom_hongbao_pointer_RelativeLayout.invalidate();
            custom_hongbao_pointer_RelativeLayout.requestLayout();

            int layout_marginTop = 0;
            int n = 1;
            for (CustomPointer pointer : customPointers) {
                renderPointerButton(custom_hongbao_pointer_RelativeLayout, layout_marginTop, width, pointer, n++);
                layout_marginTop = layout_marginTop + 100;
            }
        }
    }

    /**
     * Removes only buttons tagged SNS_ACCOUNT, which are the pointer buttons made by
     * renderPointerButton; other children stay.
     */
    public void removeAllButtons() {
        // Walk backwards so removing a child does not skip the next one
        for(int i = custom_hongbao_pointer_RelativeLayout.getChildCount() - 1; i >= 0; i--) {
            View child = custom_hongbao_pointer_RelativeLayout.getChildAt(i);
            if (child instanceof Button) {
                Button button = (Button)child;
                if (button.getTag().equals("SNS_ACCOUNT")) {
                    ViewGroup vg = (ViewGroup)button.getParent();
                    if (vg != null) {
                        vg.removeView(button);
                    }
                }
            }
        }
    }

    /**
     * Disables every Button child of the pointer area, the pointer buttons included.
     */
    public void disableButtons() {
        for(int i = 0; i < custom_hongbao_pointer_RelativeLayout.getChildCount(); i++) {
            View child = custom_hongbao_pointer_RelativeLayout.getChildAt(i);
            if (child instanceof Button) {
                Button button = (Button)child;
                button.setEnabled(false);
            }
        }
    }

    /**
     * Builds one pointer button: width from the caller, 90 px tall, top margin from the caller, a
     * close icon on the right and the text (order) latitude, longitude, then adds it to the
     * layout.
     */
    public void renderPointerButton(RelativeLayout pointerLayout, int layout_marginTop, int width, CustomPointer pointer, int order){
        int height = 90;

        RelativeLayout.LayoutParams pointerButtonLayoutParams = new RelativeLayout.LayoutParams(width, height);
        pointerButtonLayoutParams.setMargins(5, layout_marginTop, 5, 5);
        pointerButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        pointerButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        pointerButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        Button btn = new Button(this);
        btn.setBackgroundColor(Color.WHITE);

        // The close50 image is scaled to 65 × 65 px with filtering for the right-hand icon.
        Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.close50)).getBitmap();
        Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 65, 65, true));
        btn.setCompoundDrawablesWithIntrinsicBounds( null, null, d, null);
        btn.setCompoundDrawablePadding(15);
        btn.setTextColor(Color.BLACK);
        btn.setText("（" + (order) + "） " + pointer.getLatitude() + ", " + pointer.getLongitude());
        // removeAllButtons matches this tag to clear these buttons on each redraw.
        btn.setTag("SNS_ACCOUNT");
        btn.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        // The pointer id doubles as the view id; showDeletePointerDialog reads it back from the
        // clicked view as the pointer to delete.
        btn.setId(pointer.getPointerId());
        // Size in raw pixels, so it does not follow the user's font scale setting.
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        btn.setPadding(20, 0, 0, 0);
        btn.setIncludeFontPadding(true);
        btn.setAllCaps(false);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDeletePointerDialog(getApplicationContext().getString(R.string.warning),
                                    getApplicationContext().getString(R.string.are_sure_to_delete),
                                    v);
            }
        });

        btn.setLayoutParams(pointerButtonLayoutParams);
        btn.setVisibility(View.VISIBLE);
        pointerLayout.addView(btn);
        pointerLayout.invalidate();
        pointerLayout.requestLayout();
    }

    /**
     * Asks before deleting the pointer behind the clicked button; Cancel only closes the dialog.
     */
    private void showDeletePointerDialog(String title, String message, View pointerButton) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int pointerId = pointerButton.getId();

                        // Only ids above zero are sent, so a view still at View.NO_ID (-1) or 0
                        // deletes nothing; success redraws the list and failure shows a warning.
                        if (pointerId > 0) {
                            CustomPointer customPointer = new CustomPointer();
                            customPointer.setUuid(user.getUuid());

                            customPointer.setPointerId(pointerId);
                            if (cloudAPI.deleteCustomPointer(customPointer)) {
                                renderPointer();
                                dialog.dismiss();
                            } else {
                                showMessageDialog(getApplicationContext().getString(R.string.warning),
                                        getApplicationContext().getString(R.string.failedmessage));
                            }
                        }
                    }
                })
                .setNegativeButton(getApplicationContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create().show();
    }
}
