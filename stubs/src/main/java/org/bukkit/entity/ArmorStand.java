// Stand-in for the Paper API (not Paper): an armour stand; invisible or marker stands take no damage.
package org.bukkit.entity;

import org.bukkit.util.EulerAngle;

public class ArmorStand extends LivingEntity {
    private boolean marker, visible = true, small, arms, basePlate = true;
    private EulerAngle headPose = new EulerAngle(0, 0, 0);

    public boolean isMarker() { return marker; }
    public void setMarker(boolean marker) { this.marker = marker; }
    public boolean isVisible() { return visible && !isInvisible(); }
    /**
     * Separate from isInvisible() here, so setVisible(true) leaves an invisible stand hidden;
     * Paper stores one flag.
     */
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isSmall() { return small; }
    public void setSmall(boolean small) { this.small = small; }
    public boolean hasArms() { return arms; }
    public void setArms(boolean arms) { this.arms = arms; }
    public boolean hasBasePlate() { return basePlate; }
    public void setBasePlate(boolean basePlate) { this.basePlate = basePlate; }
    public EulerAngle getHeadPose() { return headPose; }
    public void setHeadPose(EulerAngle pose) { headPose = pose; }

    @Override
    protected boolean immune() { return super.immune() || marker || !isVisible(); }
}
