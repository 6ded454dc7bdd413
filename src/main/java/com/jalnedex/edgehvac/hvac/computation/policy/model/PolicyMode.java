/*
 * Created fresh for each type in every control period; policies decide whether to run by its type.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 一次策略执行的类型
 */
@Data
@AllArgsConstructor
public class PolicyMode {

    private PolicyType type;
}
