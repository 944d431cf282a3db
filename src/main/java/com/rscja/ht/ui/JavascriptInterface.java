/*
 * Declares methods for setting a title, reading device identifiers, and passing or binding MAC
 * strings.
 */
package com.rscja.ht.ui;

public interface JavascriptInterface {
    public void set_title(String title);

    public String getLocalIMEI();

    public String getLocalSN();

    public String getLocalMac();

    public String getMac();

    public void upMacStr(String macStr);

    public void bindMac(String mac);
}
