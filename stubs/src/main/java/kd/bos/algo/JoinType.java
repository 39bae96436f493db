// Stand-in for the host platform's data-set join kinds.
package kd.bos.algo;

public enum JoinType {
    LEFT, RIGHT, FULL
}
