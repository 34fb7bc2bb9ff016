/*
 * Holds one news item as plain fields filled through setters and formats its date string for
 * display. The date helpers getDate, getDay and getMonth all split dateString on dashes and expect
 * year, month and day in that order, so setDateString must run before any of them.
 */
package si.peltatra.princessshop.Model;

import android.content.Context;
import android.media.Image;

import si.peltatra.princessshop.R;

public class News {

    //atributi
    Integer idObject;
    String title;
    String subtitle;
    String imageLink;
    /**
     * Expected as year-month-day joined by dashes; the date getters index parts 0 to 2, so fewer
     * than three parts throws ArrayIndexOutOfBoundsException and a null string throws
     * NullPointerException.
     */
    String dateString;
    Image image;
    private String numArt;
    private String newsUrl;

    public News() {

    }

    public Integer getIdObject() {
        return idObject;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getImageLink() {
        return imageLink;
    }

    public String getDateString() {
        return dateString;
    }

    public Image getImage() {
        return image;
    }

    public void setIdObject(Integer id) {
        this.idObject = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public String getNumArt() {
        return numArt;
    }

    public void setNumArt(String numArt) {
        this.numArt = numArt;
    }

    public String getDate() {

        String[] tmp = dateString.split("-");

        // Reverses the parts, so a string shaped YYYY-MM-DD comes back as DD.MM.YYYY.
        return String.format("%s.%s.%s", tmp[2], tmp[1], tmp[0]);
    }

    public String getDay() {


        String[] tmp = dateString.split("-");

        // Only the day part with a trailing dot: YYYY-MM-DD gives DD. with the dot.
        return tmp[2] + ".";
    }

    public String getMonth(Context context) {

        String month = dateString.split("-")[1];

        // Matches the month only as a two-digit string. Anything else, such as an unpadded 3,
        // falls through to the January string, the same result as 01.
        return month.equals("01") ? context.getString(R.string.januar) :
               month.equals("02") ? context.getString(R.string.februar)    :
               month.equals("03") ? context.getString(R.string.marec)   :
               month.equals("04") ? context.getString(R.string.april)   :
               month.equals("05") ? context.getString(R.string.maj)     :
               month.equals("06") ? context.getString(R.string.junij)   :
               month.equals("07") ? context.getString(R.string.julij)   :
               month.equals("08") ? context.getString(R.string.avgust)  :
               month.equals("09") ? context.getString(R.string.september) :
               month.equals("10") ? context.getString(R.string.oktober)  :
               month.equals("11") ? context.getString(R.string.november) :
               month.equals("12") ? context.getString(R.string.december) : context.getString(R.string.januar);
    }

    public String getNewsUrl() {
        return newsUrl;
    }

    public void setNewsUrl(String newsUrl) {
        this.newsUrl = newsUrl;
    }

}
