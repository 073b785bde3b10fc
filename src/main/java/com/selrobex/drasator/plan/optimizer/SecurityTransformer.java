package com.selrobex.drasator.plan.optimizer;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the optimizers that enforce security (e.g. masking sensitive properties) rather than
 * improve performance: they must run even when optimizations are otherwise turned off, see
 * {@link OptimizationPipeline#SECURITY_ONLY_OPTIMIZERS}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SecurityTransformer {
}
