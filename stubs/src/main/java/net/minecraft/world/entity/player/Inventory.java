// Stand-in for Minecraft's player Inventory: 36 slots of item stacks.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public final class Inventory {
    /**
     * Every item stacks to 64 here, while Minecraft uses each item's own limit, such as 16 for
     * ender pearls.
     */
    private static final int MAX_STACK = 64;

    private final ItemStack[] slots = new ItemStack[36];

    public Inventory() {
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return slots.length;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    /** Fills stacks of the same item first, then empty slots; returns whether everything fit. */
    public boolean add(ItemStack stack) {
        for (int i = 0; i < slots.length && !stack.isEmpty(); i++) {
            if (!slots[i].isEmpty() && slots[i].getItem() == stack.getItem() && slots[i].getCount() < MAX_STACK) {
                int moved = Math.min(stack.getCount(), MAX_STACK - slots[i].getCount());
                slots[i].grow(moved);
                stack.shrink(moved);
            }
        }
        for (int i = 0; i < slots.length && !stack.isEmpty(); i++) {
            if (slots[i].isEmpty()) {
                int moved = Math.min(stack.getCount(), MAX_STACK);
                slots[i] = new ItemStack(stack.getItem(), moved);
                stack.shrink(moved);
            }
        }
        return stack.isEmpty();
    }

    public int m_6643_() {
        return getContainerSize();
    }

    public ItemStack m_8020_(int slot) {
        return getItem(slot);
    }
}
