/*
 * Shows a language picker and applies the chosen locale to the app. showDialog pairs a names array
 * with a locale-tag array by index, checks the row whose tag matches the current locale, lets the
 * user move the check, and on Save hands the tag to LanguageUtils. Below API 33 it adds a
 * system-language row and recreates the activity after a change; from API 33 it uses application
 * locales and sets LanguageUtils.inLanguageSet.
 */
package dhq.dialogfragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import dhq.cloudcamera.MyAccount;
import dhq.common.ui.IconTextView;
import dhq.common.util.LanguageUtils;
import dhq.common.util.LocalResource;
import dhq.ui.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SelectSetLocaleDialog {
    public static void showDialog(Context context, int localeNamesArrayId, int localeTagsArrayId)
    {
        Dialog dialog = new Dialog(context, R.style.BottomDialog2);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LocalResource.getInstance().GetLayoutID("select_locale"));
        dialog.setCanceledOnTouchOutside(false);
        // The two arrays must be the same length and order, since a row's position indexes both.
        String[] languageNames = context.getResources().getStringArray(localeNamesArrayId);
        String[] languageCodes = context.getResources().getStringArray(localeTagsArrayId);

        // Before API 33, row 0 becomes a system-language entry with an empty tag, shifting every
        // other row down by one in both arrays.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            List<String> namesList = new ArrayList<>();
            namesList.add(LocalResource.getInstance().GetString("sys_language_text"));
            namesList.addAll(Arrays.asList(languageNames));
            languageNames = namesList.toArray(new String[0]);

            List<String> codeList = new ArrayList<>();
            codeList.add("");
            codeList.addAll(Arrays.asList(languageCodes));
            languageCodes = codeList.toArray(new String[0]);
        }

        final String[] finLanguageNames = languageNames;
        final String[] finLanguageCodes = languageCodes;

        final String currentLocale;
        // From API 33 the tag comes from the AppCompat application locales, falling back to
        // LanguageUtils.getLocaleTag when none is set; older versions read the tag LanguageUtils
        // stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocaleListCompat appLocales = AppCompatDelegate.getApplicationLocales();
            if (!appLocales.isEmpty() && appLocales.get(0) != null) {
                currentLocale = LanguageUtils.locale2StringTag(appLocales.get(0));
            } else {
                currentLocale = LanguageUtils.getLocaleTag(context);
            }
        } else {
            currentLocale =  LanguageUtils.getStoredLocaleTag();
        }

        // A one-element array lets the lambdas and the adapter change the selection, which a
        // captured local could not since it must be effectively final; -1 means no row is checked.
        final int[] selectedPosition = new int[]{-1};

        for (int i = 0; i < finLanguageCodes.length; i++) {
            if (currentLocale.equals(finLanguageCodes[i])) {
                selectedPosition[0] = i;
                break;
            }
        }

        ListView lv = dialog.findViewById(LocalResource.getInstance().GetIDID("lv_languages"));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                context,
                LocalResource.getInstance().GetLayoutID("item_language"),
                LocalResource.getInstance().GetIDID("tv_language"),
                finLanguageNames) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super already binds the name; the override adds the check icon and highlight
                // color, shown only on the selected row.
                View itemView = super.getView(position, convertView, parent);
                TextView tvLanguage = itemView.findViewById(LocalResource.getInstance().GetIDID("tv_language"));
                IconTextView ivCheck = itemView.findViewById(LocalResource.getInstance().GetIDID("iv_check"));

                tvLanguage.setText(finLanguageNames[position]);
                ivCheck.setVisibility(position == selectedPosition[0] ? View.VISIBLE : View.GONE);
                tvLanguage.setTextColor(Color.parseColor(position == selectedPosition[0] ? "#007500" : "#111111"));

                return itemView;
            }
        };
        lv.setAdapter(adapter);

        lv.setOnItemClickListener((parent, v, position, id) -> {
            // Tapping only moves the check and redraws the rows; nothing is applied until Save.
            selectedPosition[0] = position;
            adapter.notifyDataSetChanged();
        });

        final String[] finalLanguageCodes = languageCodes;
        dialog.findViewById(LocalResource.getInstance().GetIDID("tv_save")).setOnClickListener(v -> {
            int pos = selectedPosition[0];

            // With no row selected, pos is -1 and Save does nothing, leaving the dialog open.
            if (pos >= 0 && pos < finalLanguageCodes.length) {
                String code = finalLanguageCodes[pos];

                // Picking the locale already in use just closes the dialog without changing
                // settings.
                if (code.equalsIgnoreCase(currentLocale)) {
                    // code equals the current locale
                    dialog.dismiss();
                } else {
                    // Locale code to locale object
                    Locale lc = LanguageUtils.createLocaleFromString(code);
                    // Set a new locale
                    LanguageUtils.setAppInnerLocale(context, lc);
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        // The dialog is closed before the activity is rebuilt with the new
                        // locale's resources.
                        dialog.dismiss();
                        if (context instanceof Activity) {
                            ((Activity) context).recreate();
                        }
                    }else {
                        // The dismiss listener is removed first so it cannot reset the flag set on
                        // the next line.
                        dialog.setOnDismissListener(null);
                        LanguageUtils.inLanguageSet = context instanceof MyAccount;
                        dialog.dismiss();
                    }
                }

            }
        });

        dialog.findViewById(LocalResource.getInstance().GetIDID("iv_back")).setOnClickListener(v -> {
            LanguageUtils.inLanguageSet = false;
            dialog.dismiss();
        });

        // Closing the dialog clears inLanguageSet, except when Save applies a new locale on API 33+
        // from MyAccount, the one screen that reads it.
        dialog.setOnDismissListener(dialog1 -> LanguageUtils.inLanguageSet = false);

        dialog.show();
        // The title is looked up after show; selecting it lets a marquee-ellipsized title scroll.
        TextView tvTitle = dialog.findViewById(LocalResource.getInstance().GetIDID("title"));
        tvTitle.setSelected(true);
    }

}
