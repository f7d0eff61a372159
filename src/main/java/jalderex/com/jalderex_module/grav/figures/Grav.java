package jalderex.com.jalderex_module.grav.figures;

/**
 * A figure that a GravGenerator makes for one point.
 */
public abstract class Grav {
}
