/*
 * Decides which language and region the app displays and keeps that choice stored. A static table
 * maps each supported lowercase language code to an ordered set of uppercase region codes.
 * checkAndSetAppInnerLocale reads that table at startup to pick or correct the app locale, falling
 * back to en-US for an unsupported language or to the first listed region of a supported one.
 * Every change goes through setAppInnerLocale, which hands the locale to AppCompatDelegate and
 * writes its tag under localeStoreKey, so the stored tag and the per-app locale change together.
 * The remaining helpers convert between Locale and "lang-COUNTRY" strings and read the system
 * locale.
 */
package dhq.common.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.icu.util.ULocale;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import dhq.common.data.SystemSettings;
import dhq.common.util.xlog.XLog;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;

public class LanguageUtils
{
    private static String TAG =  "LanguageUtils";
    /**
     * Key that setAppInnerLocale writes and getStoredLocaleTag reads; an empty stored value means
     * no app locale is chosen and the app follows the system.
     */
    public static final String localeStoreKey = "localeStoreKey";

    /**
     * LinkedHashSet keeps insertion order, so the first region added for a language is the one
     * iterator().next() returns as its fallback.
     */
    private static final LinkedHashSet<String> supportedLocales_en = new LinkedHashSet<>();
    private static final LinkedHashSet<String> supportedLocales_zh = new LinkedHashSet<>();;
    private static final LinkedHashSet<String> supportedLocales_es = new LinkedHashSet<>();;
    private static final LinkedHashSet<String> supportedLocales_hi = new LinkedHashSet<>();;
    private static final LinkedHashSet<String> supportedLocales_ar = new LinkedHashSet<>();;
    private static final LinkedHashSet<String> supportedLocales_pt = new LinkedHashSet<>();;
    private static final LinkedHashSet<String> supportedLocales_fr = new LinkedHashSet<>();;
    private static final LinkedHashSet<String> supportedLocales_de = new LinkedHashSet<>();;
    private static final LinkedHashSet<String> supportedLocales_ja = new LinkedHashSet<>();;
    private static final LinkedHashSet<String> supportedLocales_ko = new LinkedHashSet<>();;
    private static final LinkedHashSet<String> supportedLocales_it = new LinkedHashSet<>();;
    private static final LinkedHashSet<String> supportedLocales_ru = new LinkedHashSet<>();;

    /**
     * Twelve language keys, each lowercase, each mapped to uppercase regions; callers lowercase
     * the language and uppercase the country before looking them up, so lookups ignore case.
     */
    private static final HashMap<String, LinkedHashSet<String>> supportedLocales = new HashMap<>();
    /**
     * API 24 is the level where Configuration.getLocales and LocaleList exist; getSystemLocale,
     * updateResources and getAppNowLocaleURLTag branch on it.
     */
    private static final int LanguageApiSupportLevel = 24;

    public static boolean inLanguageSet = false;
    //语言已经被再次修改, 当前语言不属于支持语言
    public static boolean inLanguageReSet = false;
    static {
        supportedLocales_en.add("US");
        supportedLocales.put("en", supportedLocales_en);

        // TW is added before CN, so a Chinese system region outside both lists (other than SG)
        // falls back to TW.
        supportedLocales_zh.add("TW");
        supportedLocales_zh.add("CN");
        supportedLocales.put("zh", supportedLocales_zh);

        supportedLocales_es.add("ES");
        supportedLocales.put("es", supportedLocales_es);

        supportedLocales_hi.add("IN");
        supportedLocales.put("hi", supportedLocales_hi);

        supportedLocales_ar.add("SA");
        supportedLocales.put("ar", supportedLocales_ar);

        supportedLocales_pt.add("BR");
        supportedLocales.put("pt", supportedLocales_pt);

        supportedLocales_fr.add("FR");
        supportedLocales.put("fr", supportedLocales_fr);

        supportedLocales_de.add("DE");
        supportedLocales.put("de", supportedLocales_de);

        supportedLocales_ja.add("JP");
        supportedLocales.put("ja", supportedLocales_ja);

        supportedLocales_ko.add("KR");
        supportedLocales.put("ko", supportedLocales_ko);

        supportedLocales_it.add("IT");
        supportedLocales.put("it", supportedLocales_it);

        supportedLocales_ru.add("RU");
        supportedLocales.put("ru", supportedLocales_ru);
    }

    //当前系统是否支持应用各类语言设置
    public static boolean supportLanguageUI()
    {
        return (Build.VERSION.SDK_INT >= LanguageApiSupportLevel);
    }

    /**
     * 将语言地区转换成 可供存储的字串
     * @param locale  语言地区信息
     * @return  可供存储的字串
     */
    public static String locale2StringTag(Locale locale)
    {
        // Produces the tag form that createLocaleFromString parses back: Locale("zh","CN") gives
        // "zh-CN", while a locale with no country, such as Locale("en"), gives just "en".
        if (TextUtils.isEmpty(locale.getCountry()))
        {
            return locale.getLanguage();
        }
        else
        {
            return String.format("%s-%s", locale.getLanguage(), locale.getCountry());
        }
    }

    /**
     * 解析成语言地区信息
     * @param languageStringTag  语言地区对应的字串
     * @return 语言地区信息
     */
    public static Locale createLocaleFromString(String languageStringTag)
    {
        Locale locale = null;
        //判断是否为空
        boolean flag = TextUtils.isEmpty(languageStringTag);
        //判断是否存在-分隔符
        if (!flag && languageStringTag.contains("-"))
        {
            //处理语言字串，例如zh-CN、zh-CN、en-US
            String[] arrays = languageStringTag.split("-");
            // A three-part tag such as "zh-Hant-TW" splits into three pieces and yields null
            // rather than a Locale.
            if (arrays.length != 2)
            {
                return null;
            }
            //获取语言信息
            String language = arrays[0];
            //获取地区信息
            String country = arrays[1];
            //返回语言地区信息
            locale = new Locale(language, country);
        }
        // Still null for null, empty or dash-free input, so a bare "en" tag yields null here;
        // createLocaleFromString2 accepts that form.
        return locale;
    }

    /**
     * 获取Locale
     * @param languageStringTag 语言信息的tag
     * */
    public static Locale createLocaleFromString2(String languageStringTag)
    {
        if (TextUtils.isEmpty(languageStringTag)) {
            return null;
        }
        // "en" gives Locale("en"), "pt-BR" gives Locale("pt","BR"), and three or more parts give
        // null.
        String[] arrays = languageStringTag.split("-");
        if (arrays.length == 1) {
            return new Locale(arrays[0]);
        } else if (arrays.length == 2) {
            return new Locale(arrays[0], arrays[1]);
        }
        return null;
    }

    /**
     * 获取语言码(通过API获得的系统当前语言)
     * @param context context
     * @return 语言码  zh   en   es   hi   ar   pt   fr   de   ja   ko   it   ru
     * */
    public static String getLanguageCode(Context context)
    {
        return getSystemLocale(context).getLanguage().toLowerCase(); //将语言转化为小写(eg: en)
    }

    /**
     * 获取地区码(通过API获得系统当前地区)
     * @param context context
     * @return 地区码 US   TW  CN...
     * */
    public static String getCountryCode(Context context){
        return getSystemLocale(context).getCountry().toUpperCase(); //英文转化为大写(eg: US)
    }

    /**
     * 获取系统当前的语言-地区码
     * */
    public static String getLocaleTag(Context context)
    {
        Locale systemLocale = getSystemLocale(context);

        // Unlike locale2StringTag, the dash is always added, so a locale without a country gives
        // "en-".
        return systemLocale.getLanguage() + "-" + systemLocale.getCountry();
    }
    /**
     * 获取系统语言地区信息
     * @param context context
     * @return  系统语言信息(eg: Locale zh_CN)
     */
    public static Locale getSystemLocale(Context context)
    {
        // With no context to read a configuration from, the default locale is the only source.
        if (context == null)
        {
            return Locale.getDefault();
        }
        Locale systemLocale;
        //根据SDK版本获取系统语言
        if (Build.VERSION.SDK_INT >= LanguageApiSupportLevel)
        {
            // The first entry of the configuration's locale list is the user's top preference.
            systemLocale = context.getResources().getConfiguration().getLocales().get(0);
        }
        else
        {
            systemLocale = context.getResources().getConfiguration().locale;
        }
        // Falls back so callers such as getLanguageCode can dereference the result without a null
        // check.
        if (systemLocale == null)
        {
            systemLocale = Locale.getDefault();
        }
        return systemLocale;
    }

    /**
     *获得程序已经保存的APP语言, 不存在则返回空
     * @return 程序已经保存的APP语言tag
     * */
    public static String getStoredLocaleTag()
    {
        String tag =  SystemSettings.GetValueByKeyWithNoUserID(localeStoreKey);//从本机获取tag存储的内容

        // A missing or empty setting is normalised to "", so callers test emptiness rather than
        // null.
        if(android.text.TextUtils.isEmpty(tag))
        {
            return "";
        }
        else
        {
            return tag;
        }
    }

    /**
     * 设置应用内语言并存储到本地， 传Null则脱离 应用内语言， 跟随系统语言
     * @param context context
     * @param newLocale 新的语言  Null则脱离 应用内语言， 跟随系统语言
     * */
    public static void setAppInnerLocale(Context context, Locale newLocale)
    {
        // An empty locale list tells AppCompat to follow the system; the stored tag is cleared
        // too, so later checks see no saved choice.
        if(newLocale == null) //脱离应用语言，跟随系统
        {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList()); //设置应用内语言
            SystemSettings.SetValueByKeyWithNoUserID(localeStoreKey,"");
        }
        else
        {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.create(newLocale)); //设置应用内语言
            // The stored tag uses locale2StringTag, so a Locale("fr","FR") is saved as "fr-FR".
            SystemSettings.SetValueByKeyWithNoUserID(localeStoreKey, locale2StringTag(newLocale));
        }
    }

    /**
     * 校准APP 语言，若存储语言无效则使用系统语言
     * @param context context
     * */
    public static void  checkAndSetAppInnerLocale(Context context)
    {
        //若为Android 13及以上的版本则使用如下方案
        if(Build.VERSION.SDK_INT >= 33)
        {
            //从系统获取当前应用的语言LocaleTag
            LocaleListCompat appLocales = AppCompatDelegate.getApplicationLocales();
            // An empty list means no per-app locale is set yet, either on first run or after
            // setAppInnerLocale(null).
            if(appLocales.isEmpty()) //APP未保存语言，使用系统语言
            {
                //本地语言初始化
                Locale sysLocal = getSystemLocale(context);
                Log.i("check-SetAppInnerLocale", "未设置应用内语言，将使用系统默认: " + sysLocal);
                XLog.logINFOToFile("check-SetAppInnerLocale", "Not set inner locale, use sys default: " + sysLocal);

                // 将语言转化为小写(eg: en)
                String sysLanguage = sysLocal.getLanguage().toLowerCase();
                //地域转换为大写
                String sysCountry = sysLocal.getCountry().toUpperCase();

                // Default used when the system language is not a key in supportedLocales.
                String resetLanguage = "en";
                String resetCountry = "US";
                //若语言符合,则继续进行地区比较
                if(supportedLocales.containsKey(sysLanguage))
                {
                    resetLanguage = sysLanguage;
                    // 判断系统地区是否支持 , 若支持则地区直接取系统的 ,否则选择当前语言地区清单的第一个值
                    LinkedHashSet<String> countries = supportedLocales.get(sysLanguage);
                    // Examples: system ja_JP gives ja-JP; zh_SG is not in {TW, CN}, so the SG
                    // branch gives zh-CN; zh_HK gives the first region, TW; fr_CA gives fr-FR;
                    // sv_SE stays en-US.
                    if(countries.contains(sysCountry))
                    {
                        resetCountry = sysCountry;
                    }
                    else if(sysCountry.equalsIgnoreCase("SG") && countries.contains("CN"))
                    {
                        resetCountry = "CN";
                    }
                    else
                    {
                        // 取该语言地区清单中的第一个地区
                        resetCountry = countries.iterator().next();
                    }
                }
                //填入语言地区信息
                Locale newLocale = new Locale(resetLanguage, resetCountry);

                // Once the chosen locale is stored, the next start finds a non-empty list and only
                // validates it.
                setAppInnerLocale(context, newLocale);

                Log.i("check-SetAppInnerLocale", "已设置应用内语言: " + newLocale);
                XLog.logINFOToFile("check-SetAppInnerLocale", "Has set inner locale: " + newLocale);
            }
            else //APP已保存语言,判断语言是否在容许范围内，否则改成默认英文(美国)支持
            {
                // Only the first preferred app locale is checked; further entries in the list are
                // ignored.
                Locale currentLocale = appLocales.get(0);
                Log.i("check-SetAppInnerLocale", "当前应用内语言: " + currentLocale);
                XLog.logINFOToFile("check-SetAppInnerLocale", "Get inner locale: " + currentLocale);

                if(currentLocale == null) //语言为空，设为默认美国英文
                {
                    Locale newLocale = new Locale("en", "US");
                    setAppInnerLocale(context, newLocale);
                    Log.i("check-SetAppInnerLocale", "Locale is null，change to : " + newLocale);
                    XLog.logINFOToFile("check-SetAppInnerLocale", "Get inner locale: " + newLocale);
                }
                else
                {
                    validateAndCorrectLocale(currentLocale, context);
                }
            }
        }
        else
        {
            // Below API 33 the saved tag, not AppCompatDelegate, drives the check.
            String storeLocal = getStoredLocaleTag();
            Log.i("check-SetAppInnerLocale", "old-ver :: 已保存的语言 = " + storeLocal);
            XLog.logINFOToFile("check-SetAppInnerLocale", "old-ver :: 已保存的语言 = " + storeLocal);
            if(!android.text.TextUtils.isEmpty(storeLocal))
            {
                Locale sysLocal = getSystemLocale(context);
                Log.i("check-SetAppInnerLocale", "old-ver :: 系统语言 = " + sysLocal);
                XLog.logINFOToFile("check-SetAppInnerLocale", "old-ver :: 系统语言 = " + sysLocal);
                // A case-insensitive match such as "zh-CN" against "zh-cn" means nothing to do. A
                // stored "en" against system "en-US" differs, createLocaleFromString("en") returns
                // null, and setAppInnerLocale then follows the system and clears the stored tag.
                if(!storeLocal.equalsIgnoreCase(LanguageUtils.locale2StringTag(sysLocal))) //系统语言与内部保存语言不一致，则修改成内部保存语言
                {
                    LanguageUtils.setAppInnerLocale(context, LanguageUtils.createLocaleFromString(storeLocal));
                }
            }

        }
    }

    // 语言校验和修正方法
    private static void validateAndCorrectLocale(Locale currentLocale, Context context)
    {
        // Normalising case matches the key and region forms used in supportedLocales.
        String language = currentLocale.getLanguage().toLowerCase();
        String country = currentLocale.getCountry().toUpperCase();

        Locale newLocale;

        //1. 检查语言是否被支持
        if (!supportedLocales.containsKey(language))
        {
            // 语言不被支持，重置为默认语言/地区(英文/美国)
            newLocale = new Locale("en", "US");
            Log.i(TAG, "Language [" + language + "] not supported, change to: " + newLocale);
        }
        else
        {
            //2. 检查地区是否被支持
            LinkedHashSet<String> countries = supportedLocales.get(language);
            // Returning early leaves the app locale and inLanguageReSet untouched when the pair is
            // already valid.
            if (countries.contains(country))
            {
                // 语言和地区都被支持，无需修改
                return;
            }
            // 3. 地区不被支持，选择该语言支持的第一个地区
            String fallbackCountry = countries.iterator().next();
            newLocale = new Locale(language, fallbackCountry);
            Log.i(TAG, "Country [" + country + "] for language [" + language + "] not supported, change to: " + newLocale);
        }

        // Set only when a correction is about to be applied, in either the language branch or the
        // region branch.
        inLanguageReSet = true;

        // 设置修正后的语言地区信息
        setAppInnerLocale(context, newLocale);

        XLog.logINFOToFile("check-SetAppInnerLocale", "Get inner locale: " + newLocale);
    }

    /**
     * 更新地区的方法， 适用于Android低版本
     * @param context context
     * @param locale locale
     * */
    private static void updateResources(Context context, Locale locale)
    {
        // 获取应用的Resources对象
        Resources res = context.getResources();
        // 获取应用的Configuration对象
        Configuration config = res.getConfiguration();
        // 设置新的地区信息
        config.setLocale(locale);
        // 对于Android 7.0以上的版本，需要设置新的地区列表
        if (Build.VERSION.SDK_INT >= 24)
        {
            // On API 24 and above the locale list is replaced as well, so getLocales().get(0)
            // returns the new locale.
            config.setLocales(new LocaleList(locale));
        }
        context.getResources().updateConfiguration(config,context.getResources().getDisplayMetrics());
    }

    /**
     * 获取当前APP的语言设置, 用以访问不同语言版本的URL字串
     * @param context context
     * @return 填入URL访问的Tag
     * */
    public static String getAppNowLocaleURLTag(Context context)
    {
        // Returned as is when no likely-subtag form can be computed, which is always the case
        // below API 24.
        String result = "en-Latn-US";
        String systemLocale2 = "";
        if (Build.VERSION.SDK_INT >= LanguageApiSupportLevel) {
            // addLikelySubtags fills in the script and region, so a default of zh_CN becomes
            // zh_Hans_CN and is returned as "zh-Hans-CN". ULocale.getDefault reflects the process
            // default, not the configuration of a Context.
            systemLocale2 = ULocale.addLikelySubtags(ULocale.getDefault()).toString();
            Log.i("systemLocale2:",systemLocale2.replace("_","-"));
        } else {
            systemLocale2 = "";
        }
        if(!TextUtils.isEmpty(systemLocale2)) {
            result =  systemLocale2.replace("_","-");
        }
        return result;
    }
}
