// Stand-in for Minecraft's ServerInfo (class_642): the server being played on.
package net.minecraft;

public class class_642 {
    public String field_3761;

    class_642(String address) {
        this.field_3761 = address;
    }
}
