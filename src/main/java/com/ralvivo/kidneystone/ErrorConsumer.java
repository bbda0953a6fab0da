/*
 * Holds a single shared RxJava Consumer, and its private constructor makes INSTANCE the only one.
 */
package com.ralvivo.kidneystone;

import io.reactivex.functions.Consumer;

/**
 * Discards the error without further handling.
 */
public final class ErrorConsumer implements Consumer {
   public static final ErrorConsumer INSTANCE = new ErrorConsumer();

   private ErrorConsumer() {
   }

   public final void accept(Object error) {
   }
}
