/*
 * Holds one shared RxJava Action whose run does nothing, available through INSTANCE.
 */
package com.ralvivo.kidneystone;

import io.reactivex.functions.Action;

public final class EmptyActionTwo implements Action {
   public static final EmptyActionTwo INSTANCE = new EmptyActionTwo();

   private EmptyActionTwo() {
   }

   public final void run() {
   }
}
