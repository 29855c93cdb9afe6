/*
 * Builds lists of text options: dialing codes, birth years counted back from the current year,
 * gender labels chosen by locale, distance steps, calendar fields and client-count ranges. Each
 * method makes a new list or array on every call and keeps no state, so callers may edit what they
 * get without affecting later calls. Only getGender needs a Context, and getMinuteList and
 * getEstClientList are the only static methods. All values are strings, so numeric ones must be
 * parsed before comparing them or doing arithmetic.
 */
package com.braberex.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class VTResources {

    /**
     * Codes keep their leading plus sign. +86 comes second, right after +1, and the rest follow in
     * ascending numeric order. Some codes repeat (+61 three times; +47, +64, +212, +262, +590 and
     * +599 twice), so the list size is not the number of distinct codes, and indexOf returns the
     * first copy.
     */
    public List<String> getCountryCodes(){
        List<String> countryCodes = new ArrayList<>();
        countryCodes.add("+1");
        countryCodes.add("+86");
        countryCodes.add("+20");
        countryCodes.add("+27");
        countryCodes.add("+30");
        countryCodes.add("+31");
        countryCodes.add("+32");
        countryCodes.add("+33");
        countryCodes.add("+34");
        countryCodes.add("+36");
        countryCodes.add("+39");
        countryCodes.add("+40");
        countryCodes.add("+41");
        countryCodes.add("+43");
        countryCodes.add("+44");
        countryCodes.add("+45");
        countryCodes.add("+46");
        countryCodes.add("+47");
        countryCodes.add("+47");
        countryCodes.add("+48");
        countryCodes.add("+49");
        countryCodes.add("+51");
        countryCodes.add("+52");
        countryCodes.add("+53");
        countryCodes.add("+54");
        countryCodes.add("+55");
        countryCodes.add("+56");
        countryCodes.add("+57");
        countryCodes.add("+58");
        countryCodes.add("+60");
        countryCodes.add("+61");
        countryCodes.add("+61");
        countryCodes.add("+61");
        countryCodes.add("+62");
        countryCodes.add("+63");
        countryCodes.add("+64");
        countryCodes.add("+64");
        countryCodes.add("+65");
        countryCodes.add("+66");
        countryCodes.add("+81");
        countryCodes.add("+82");
        countryCodes.add("+84");
        countryCodes.add("+90");
        countryCodes.add("+91");
        countryCodes.add("+92");
        countryCodes.add("+93");
        countryCodes.add("+94");
        countryCodes.add("+95");
        countryCodes.add("+98");
        countryCodes.add("+211");
        countryCodes.add("+212");
        countryCodes.add("+212");
        countryCodes.add("+213");
        countryCodes.add("+216");
        countryCodes.add("+218");
        countryCodes.add("+220");
        countryCodes.add("+221");
        countryCodes.add("+222");
        countryCodes.add("+223");
        countryCodes.add("+224");
        countryCodes.add("+225");
        countryCodes.add("+226");
        countryCodes.add("+227");
        countryCodes.add("+228");
        countryCodes.add("+229");
        countryCodes.add("+230");
        countryCodes.add("+231");
        countryCodes.add("+232");
        countryCodes.add("+233");
        countryCodes.add("+234");
        countryCodes.add("+235");
        countryCodes.add("+236");
        countryCodes.add("+237");
        countryCodes.add("+238");
        countryCodes.add("+239");
        countryCodes.add("+240");
        countryCodes.add("+241");
        countryCodes.add("+242");
        countryCodes.add("+243");
        countryCodes.add("+244");
        countryCodes.add("+245");
        countryCodes.add("+246");
        countryCodes.add("+248");
        countryCodes.add("+249");
        countryCodes.add("+250");
        countryCodes.add("+251");
        countryCodes.add("+252");
        countryCodes.add("+253");
        countryCodes.add("+254");
        countryCodes.add("+255");
        countryCodes.add("+256");
        countryCodes.add("+257");
        countryCodes.add("+258");
        countryCodes.add("+260");
        countryCodes.add("+261");
        countryCodes.add("+262");
        countryCodes.add("+262");
        countryCodes.add("+263");
        countryCodes.add("+264");
        countryCodes.add("+265");
        countryCodes.add("+266");
        countryCodes.add("+267");
        countryCodes.add("+268");
        countryCodes.add("+269");
        countryCodes.add("+290");
        countryCodes.add("+291");
        countryCodes.add("+297");
        countryCodes.add("+298");
        countryCodes.add("+299");
        countryCodes.add("+350");
        countryCodes.add("+351");
        countryCodes.add("+352");
        countryCodes.add("+353");
        countryCodes.add("+354");
        countryCodes.add("+355");
        countryCodes.add("+356");
        countryCodes.add("+357");
        countryCodes.add("+358");
        countryCodes.add("+359");
        countryCodes.add("+370");
        countryCodes.add("+371");
        countryCodes.add("+372");
        countryCodes.add("+373");
        countryCodes.add("+374");
        countryCodes.add("+375");
        countryCodes.add("+376");
        countryCodes.add("+377");
        countryCodes.add("+378");
        countryCodes.add("+379");
        countryCodes.add("+380");
        countryCodes.add("+381");
        countryCodes.add("+382");
        countryCodes.add("+383");
        countryCodes.add("+385");
        countryCodes.add("+386");
        countryCodes.add("+387");
        countryCodes.add("+389");
        countryCodes.add("+420");
        countryCodes.add("+421");
        countryCodes.add("+423");
        countryCodes.add("+500");
        countryCodes.add("+501");
        countryCodes.add("+502");
        countryCodes.add("+503");
        countryCodes.add("+504");
        countryCodes.add("+505");
        countryCodes.add("+506");
        countryCodes.add("+507");
        countryCodes.add("+508");
        countryCodes.add("+509");
        countryCodes.add("+590");
        countryCodes.add("+590");
        countryCodes.add("+591");
        countryCodes.add("+592");
        countryCodes.add("+593");
        countryCodes.add("+595");
        countryCodes.add("+597");
        countryCodes.add("+598");
        countryCodes.add("+599");
        countryCodes.add("+599");
        countryCodes.add("+670");
        countryCodes.add("+672");
        countryCodes.add("+673");
        countryCodes.add("+674");
        countryCodes.add("+675");
        countryCodes.add("+676");
        countryCodes.add("+677");
        countryCodes.add("+678");
        countryCodes.add("+679");
        countryCodes.add("+680");
        countryCodes.add("+681");
        countryCodes.add("+682");
        countryCodes.add("+683");
        countryCodes.add("+685");
        countryCodes.add("+686");
        countryCodes.add("+687");
        countryCodes.add("+688");
        countryCodes.add("+689");
        countryCodes.add("+690");
        countryCodes.add("+691");
        countryCodes.add("+692");
        countryCodes.add("+850");
        countryCodes.add("+852");
        countryCodes.add("+853");
        countryCodes.add("+855");
        countryCodes.add("+856");
        countryCodes.add("+880");
        countryCodes.add("+886");
        countryCodes.add("+960");
        countryCodes.add("+961");
        countryCodes.add("+962");
        countryCodes.add("+963");
        countryCodes.add("+964");
        countryCodes.add("+965");
        countryCodes.add("+966");
        countryCodes.add("+967");
        countryCodes.add("+968");
        countryCodes.add("+970");
        countryCodes.add("+971");
        countryCodes.add("+972");
        countryCodes.add("+973");
        countryCodes.add("+974");
        countryCodes.add("+975");
        countryCodes.add("+976");
        countryCodes.add("+977");
        countryCodes.add("+992");
        countryCodes.add("+993");
        countryCodes.add("+994");
        countryCodes.add("+995");
        countryCodes.add("+996");
        countryCodes.add("+998");

        return  countryCodes;
    }

    /**
     * Years run newest first, from four before the current calendar year down to 1930. For current
     * year Y that gives Y - 1933 entries. When Y is 1933 or earlier the list is empty, because the
     * loop starts at or below 1929 and fails the > 1929 test at once.
     */
    public List<String> getYearOfBirth(){
        // The year is read in the device's default time zone, so around New Year two zones can
        // give results one year apart.
        int year = Calendar.getInstance(TimeZone.getDefault()).get(Calendar.YEAR);
        List<String> years = new ArrayList<>();
        for(int i = year - 4; i > 1929; i--){
            years.add(i + "");
        }
        return  years;
    }

    /**
     * Returns three labels: index 0 is male, 1 is female and 2 is other, in either language, so a
     * stored index keeps its meaning when the language changes.
     */
    public String[] getGender(Context context){
       String[] gender = new String[3];
        Locale loc = Locale.getDefault();
        // The Context must be non-null, since its resources are read. The app's configured locale
        // can differ from the process default read just above.
        Locale configLoc = context.getResources().getConfiguration().locale;
        // Languages are compared by their English display names, not by language code, so any
        // locale whose English language name is exactly "Chinese" qualifies, whatever its region
        // or script.
        String defaultLanguage = loc.getDisplayLanguage(Locale.ENGLISH);
        String configLanguage = configLoc.getDisplayLanguage(Locale.ENGLISH);
        // Chinese labels appear only when both the default locale and the app's configured locale
        // have the language named "Chinese" in English. Any other pair gets English.
        if(defaultLanguage.equals("Chinese") && configLanguage.equals("Chinese")){
            gender[0] = "男";
            gender[1] = "女";
            gender[2] = "其他";
        }else{
            gender[0] = "Man";
            gender[1] = "Female";
            gender[2] = "Other";
        }
        return gender;
    }

    /**
     * Returns 17 distance steps in ascending numeric order. As text they would sort differently
     * ("1000" comes before "20"), so compare parsed values.
     */
    public List<String> getDistance(){
        List<String> distances = new ArrayList<>();
        distances.add("20");
        distances.add("50");
        distances.add("100");
        distances.add("200");
        distances.add("300");
        distances.add("500");
        distances.add("700");
        distances.add("1000");
        distances.add("2000");
        distances.add("3000");
        distances.add("5000");
        distances.add("7000");
        distances.add("10000");
        distances.add("20000");
        distances.add("30000");
        distances.add("50000");
        distances.add("70000");
        return distances;
    }

    /**
     * Gives the fixed years 2021 to 2030: ten entries, with 2031 excluded by the loop bound.
     * Unlike getYearOfBirth, it does not depend on the current date.
     */
    public List<String> getYearList(){
        List<String> year = new ArrayList<>();
        for(int i = 2021; i < 2031; i++){
            year.add(i + "");
        }
        return year;
    }

    /**
     * Months run 1 to 12 with no leading zeros, so index i holds month i + 1, and the index equals
     * the zero-based Calendar.MONTH value.
     */
    public List<String> getMonthList(){
        List<String> months = new ArrayList<>();
        for(int i = 1; i <= 12; i++){
            months.add(i + "");
        }
        return months;
    }

    /**
     * Always 31 entries, 1 to 31, whatever the month or year. The list carries no month, so
     * whether a day such as 31 exists depends on a month chosen elsewhere.
     */
    public List<String> getDayList(){
        List<String> days = new ArrayList<>();
        for(int i = 1; i <= 31; i++){
            days.add(i + "");
        }
        return days;
    }

    /**
     * Entries run 1 to 23, 23 in all, because the loop starts at 1. Index i holds hour i + 1.
     */
    public List<String> getHourList(){
        List<String> hours = new ArrayList<>();
        for(int i = 1; i <= 23; i++){
            hours.add(i + "");
        }
        return hours;
    }

    /**
     * Steps by 5 from 0, giving 12 entries from 0 to 55; the next value, 60, fails the <= 59 test.
     * Index i holds minute 5 * i, so index 3 is 15.
     */
    public static List<String> getMinuteList(){
        List<String> minutes = new ArrayList<>();
        for(int i = 0; i <= 59; i+=5){
            minutes.add(i + "");
        }
        return minutes;
    }

    /**
     * Five client-count brackets as display text, smallest first. Neighbouring labels share an
     * endpoint (500 ends the second and starts the third), so matching by index is simpler than
     * parsing the text.
     */
    public static List<String> getEstClientList(){
        List<String> estClient = new ArrayList<>();
        estClient.add("< 100");
        estClient.add("100 - 500");
        estClient.add("500 - 1000");
        estClient.add("1000 - 100000");
        estClient.add("> 100000");
        return estClient;
    }

}
