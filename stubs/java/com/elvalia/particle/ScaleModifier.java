/*
 * Stand-in for the particle library's ScaleModifier: keeps its values (see ParticleSystem).
 */
package com.elvalia.particle;

public class ScaleModifier {
    final float initialValue, finalValue;
    final long startMillis, endMillis;

    public ScaleModifier(float initialValue, float finalValue, long startMillis, long endMillis) {
        this.initialValue = initialValue;
        this.finalValue = finalValue;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }
}
