/*
 * Holds the display data of one office as strings, filled field by field through setters after the
 * empty constructor and read back through getters; nothing here parses or checks any value.
 */
package si.peltatra.princessshop.Model;

public class Office {

    //atributi
    int _id;
    String _title;
    String _address;
    String _imageUrl;
    /**
     * Kept as plain text; any split into latitude and longitude happens outside this class.
     */
    String _gps;
    String _phone;
    String _workingHours;
    /**
     * Starts as an empty string rather than null, so get_distance returns "" for an office whose
     * distance was never set.
     */
    String _distance = "";
    String _email;

    /**
     * Only a no-argument constructor exists, so every field except _distance stays null until its
     * setter is called.
     */
    public Office() {

    }

    public String get_title() {
        return _title;
    }

    public String get_address() {
        return _address;
    }

    public String get_imageUrl() {
        return _imageUrl;
    }

    public String get_gps() {
        return _gps;
    }

    public String get_phone() {
        return _phone;
    }

    public String get_workingHours() {
        return _workingHours;
    }

    public String get_distance() {
        return _distance;
    }

    public void set_id(int id) {
        this._id = id;
    }

    public void set_title(String title) {
        this._title = title;
    }

    public void set_address(String address) {
        this._address = address;
    }

    public void set_imageUrl(String imageUrl) {
        this._imageUrl = imageUrl;
    }

    public void set_gps(String gps) {
        this._gps = gps;
    }

    public void set_phone(String phone) {
        this._phone = phone;
    }

    public void set_workingHours(String workingHours) {
        this._workingHours = workingHours;
    }

    public void set_distance(String distance) {
        this._distance = distance;
    }

    public void set_email(String email) {
        this._email = email;
    }

}
