package c;

/** A parameter annotation with no behaviour. */
public @interface f0_2 {
}
