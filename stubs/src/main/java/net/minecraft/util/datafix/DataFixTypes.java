// Stand-in for Minecraft 1.21.1's net.minecraft.util.datafix.DataFixTypes (type only: no data fixing here).
package net.minecraft.util.datafix;

public enum DataFixTypes {
}
