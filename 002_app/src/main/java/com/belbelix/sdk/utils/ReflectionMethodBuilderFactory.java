package com.belbelix.sdk.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

/**
 * A replaceable factory for {@link Reflection.MethodBuilder} instances
 *
 */
public class ReflectionMethodBuilderFactory {

  /**
   * Swapped by setInstance in tests. create always goes through this field, so a subclass
   * overriding internalCreate changes every builder made through create.
   */
  @NonNull
  protected static ReflectionMethodBuilderFactory instance = new ReflectionMethodBuilderFactory();

  @VisibleForTesting
  public static void setInstance(@NonNull ReflectionMethodBuilderFactory instance) {
    ReflectionMethodBuilderFactory.instance = instance;
  }

  /**
   * Creates a new {@link Reflection.MethodBuilder} for a given method name.
   *
   * @param object     the original object from which to build a method
   * @param methodName the name of the method to search
   * @return a method builder for the given object and method name
   */
  @NonNull
  public static Reflection.MethodBuilder create(@Nullable Object object, @NonNull String methodName) {

    return instance.internalCreate(object, methodName);
  }

  @NonNull
  public Reflection.MethodBuilder internalCreate(@Nullable Object object, @NonNull String methodName) {

    // Default builder. Override this in a test subclass to hand out stubs instead.
    return new Reflection.MethodBuilder(object, methodName);
  }
}
