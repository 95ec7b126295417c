/*
 * Serializable holder that pairs a switch id with an image, kept both as a String and as a byte
 * array; the accessors store and return values as given, with no checks.
 */
package hence.techsoft.Models;

import java.io.Serializable;

public class SwitchTypeModel implements Serializable {
    String switch_id,image;
    byte[] imgeBytes;

    public byte[] getImgeBytes() {
        return imgeBytes;
    }

    public void setImgeBytes(byte[] imgeBytes) {
        this.imgeBytes = imgeBytes;
    }

    public String getSwitch_id() {
        return switch_id;
    }

    public void setSwitch_id(String switch_id) {
        this.switch_id = switch_id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
