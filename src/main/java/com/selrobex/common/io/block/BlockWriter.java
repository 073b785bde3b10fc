/*
 * Declares a fluent writer of nested text blocks. Every method returns the writer so calls can be
 * chained. beginBlock and endBlock must be paired, with the innermost block ended first.
 */
package com.selrobex.common.io.block;

/**
 * Writes text in nested blocks: each block may open and close with markers (e.g. braces) and indents the lines inside
 * it.
 */
public interface BlockWriter {

    /**
     * Opens an indented block without markers.
     */
    BlockWriter beginBlock();

    /**
     * Writes the begin marker of the block and indents the lines that follow.
     */
    BlockWriter beginBlock(BlockSpec theSpec);

    /**
     * Ends the innermost block, writing its end marker at the indentation of the enclosing block.
     *
     * @throws IllegalStateException if no block is open
     */
    BlockWriter endBlock();

    BlockWriter print(Object theObject);

    BlockWriter println();

    BlockWriter println(Object theObject);

    /**
     * Writes a space, unless at the start of a line or after a space.
     */
    BlockWriter printSpace();

    /**
     * In TextBlockWriter, write, print and append all go through the same per-character path, so
     * indentation applies to each of them alike.
     */
    BlockWriter write(String theString);

    BlockWriter append(CharSequence theText);

    BlockWriter append(char theChar);
}
