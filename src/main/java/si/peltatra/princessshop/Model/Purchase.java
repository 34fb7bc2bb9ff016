/*
 * Holds one purchase as a set of strings, filled through setters after the empty constructor and
 * read back through getters; no field is parsed, checked or computed from another.
 */
package si.peltatra.princessshop.Model;

public class Purchase {

    //atributi
    String time;
    /**
     * price, priceSum and numOfArticles are kept as text, so any arithmetic or formatting on them
     * has to happen outside this class.
     */
    String price;
    String priceSum;
    String imgLink;
    String title;
    String code;
    String numOfArticles;
    String officeName;

    /**
     * No-argument constructor only; every field stays null until its setter runs.
     */
    public Purchase() {

    }

    public String getTime() {
        return time;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceSum() {
        return priceSum;
    }

    public String getTitle() {
        return title;
    }

    public String getCode() {
        return code;
    }

    public String getNumOfArticles() {
        return numOfArticles;
    }

    public String getOfficeName() {
        return officeName;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setPriceSum(String priceSum) {
        this.priceSum = priceSum;
    }

    public void setImgLink(String imgLink) {
        this.imgLink = imgLink;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setNumOfArticles(String numOfArticles) {
        this.numOfArticles = numOfArticles;
    }

    public void setOfficeName(String officeName) {
        this.officeName = officeName;
    }

}
