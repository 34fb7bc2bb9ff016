/*
 * Carries one shop product as plain fields set one by one through setters. It implements
 * Serializable, so whole instances can travel through Java serialization, for example as an Intent
 * extra.
 */
package si.peltatra.princessshop.Model;

import java.io.Serializable;

public class Product implements Serializable {

    //atributi
    Integer idProduct;
    String title;
    String category;
    /**
     * Kept as text exactly as received; no numeric parsing or currency handling happens in this
     * class.
     */
    String price;
    String color;
    String code;
    String imageLink;
    String imageLinkLarge;
    String discount;

    public Product() {

    }

    public Integer getIdProduct() {
        return idProduct;
    }

    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    public String getPrice() {
        return price;
    }

    public String getColor() {
        return color;
    }

    public String getCode() { return code; }

    public String getImageLink() {
        return imageLink;
    }

    public void setIdProduct(Integer id) {
        this.idProduct = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public String getImageLinkLarge() {
        return imageLinkLarge;
    }

    public void setImageLinkLarge(String imageLinkLarge) {
        this.imageLinkLarge = imageLinkLarge;
    }

    public String getDiscount() {

        // Never returns null: an unset discount reads as an empty string, so callers can test
        // isEmpty or concatenate without a null check.
        return discount!=null? discount : "";

    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

}
