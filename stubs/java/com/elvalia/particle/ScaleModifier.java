/*
 * Stand-in for the particle library's ScaleModifier: takes its values and keeps none (see
 * ParticleSystem).
 */
package com.elvalia.particle;

public class ScaleModifier {

    public ScaleModifier(float initialValue, float finalValue, long startMillis, long endMillis) {
    }
}
