/*
 * Holds one shared RxJava Action whose run does nothing, available through INSTANCE.
 */
package com.ralvivo.kidneystone;

import io.reactivex.functions.Action;

public final class EmptyActionOne implements Action {
   public static final EmptyActionOne INSTANCE = new EmptyActionOne();

   private EmptyActionOne() {
   }

   public final void run() {
   }
}
