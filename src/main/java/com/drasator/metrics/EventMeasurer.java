/*
 * Marks measurers that update metrics in response to kernel events.
 */
package com.drasator.metrics;

import com.selrobex.drasator.KernelEventListener;

interface EventMeasurer extends Measurer, KernelEventListener {

}
