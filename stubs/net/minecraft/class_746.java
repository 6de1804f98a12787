// Stand-in for Minecraft's ClientPlayerEntity (class_746): the player, whose messages the host prints.
package net.minecraft;

public class class_746 extends class_1297 {
    public void method_7353(class_2561 message, boolean overlay) {
        GameHost.print((overlay ? "action bar: " : "chat: ") + message.getString());
    }
}
