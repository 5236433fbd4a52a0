// Stand-in for the Paper API (not Paper).
package com.destroystokyo.paper.entity.ai;

public enum GoalType { MOVE, LOOK, JUMP, TARGET, UNKNOWN_BEHAVIOR }
