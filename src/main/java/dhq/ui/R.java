package dhq.ui;

public final class R
{
  private R()
  {

  }

  public static final class id
  {
    private id()
    {

    }

    public static int orgnameTxt = 2131296786;
    public static int orgName = 2131296785;
    public static int watermarkdes=2131297089;
    public static int watermarkdes2=2131297090;
    public static int llayout = 2131296632;
    public static int textView = 2131297012;
    public static int setValue = 2131296903;
    public static int textView2 = 2131297014;
    public static int seekBar = 2131296889;
    public static int spinnerTxt = 2131296937;
    public static int spinner = 2131296936;
    public static int button = 2131296400;
    public static int progressBar = 2131296815;
    public static int timeTxt = 2131297031;
    public static int motionDes = 2131296704;
    public static int checkBox = 2131296424;
  }

  public static final class layout
  {
    private layout()
    {

    }
    public static int layout_watermark = 2131492933;
    public static int layout_motion = 2131492932;
    public static int test = 2131493037;

  }

  public static final class array
  {
    private array()
    {

    }

    public static int waterTimeFormatS = 2130903067;

  }
  public static final class drawable {

    private drawable() {

    }
    public static int icon = 2131231023;
    public static int icon_notification2 = 2131231029;
  }

  public static final class raw {

    private raw() {

    }
    public static int onehos = 2131755011;

  }
  public static final class style {

    private style() {

    }
    public static int BottomDialog = 2131886373;
    public static int BottomDialog2 = 2131886374;

  }

}
