/*
 * Holds one permission name string, read as Manifest.permission.MAPS_RECEIVE.
 */
package de.tellavio.project.asv_veitsbronn_siegelsdorf;

public final class Manifest {
    public final static class permission {
        public final static String MAPS_RECEIVE = "de.tellavio.project.asv_veitsbronn_siegelsdorf.permission.MAPS_RECEIVE";
    }
}
