package com.ralvivo.kidneystone;

import io.reactivex.functions.Consumer;

/**
 * Casts the argument to Throwable, then discards it without further handling.
 */
public final class ErrorConsumer implements Consumer {
   public static final ErrorConsumer INSTANCE = new ErrorConsumer();

   private ErrorConsumer() {
   }

   public final void accept(Object error) {
      Throwable it = (Throwable)error;
   }
}
