package expo.modules.notiflistener;

public final class R {

  private R() {
  }

  public static final class xml {
    private xml() {
    }
    public static int valrito_ime = 2132148224;
  }
}
