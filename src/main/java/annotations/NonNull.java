package annotations;

/** Marks a value that must not be null. */
public @interface NonNull {
}
