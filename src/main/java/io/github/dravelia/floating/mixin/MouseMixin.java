/*
 * Runs the mod's mouse handlers at the head of class_312's button and scroll methods, and cancels
 * the game's own handling whenever the handler returns true.
 */
package io.github.dravelia.floating.mixin;

import net.minecraft.class_11910;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import io.github.dravelia.floating.FloatingScreensClient;

/** Hands mouse buttons and the wheel to the mod first; the game skips what the mod used. */
@Mixin(class_312.class)
public class MouseMixin {
    @Inject(method = "method_1601", at = @At("HEAD"), cancellable = true)
    private void pantallasflotantes$onMouseButton(long window, class_11910 input, int action, CallbackInfo info) {
        if (FloatingScreensClient.onMouseButton(input.comp_4801(), action, input.comp_4802())) info.cancel();
    }

    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void pantallasflotantes$onMouseScroll(long window, double horizontal, double vertical, CallbackInfo info) {
        // Only the window handle and the vertical amount reach the mod; a cancel drops the
        // horizontal amount along with the rest of the event.
        if (FloatingScreensClient.onMouseScroll(window, vertical)) info.cancel();
    }
}
