// Stand-in for WorldEdit: a world, known by name.
package com.sk89q.worldedit.world;

public record World(String name) {}
