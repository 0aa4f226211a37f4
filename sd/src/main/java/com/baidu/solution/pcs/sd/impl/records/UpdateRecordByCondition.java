/*
 * Builds an update applied to every record that matches a condition. The table, the condition and
 * a map of actions, in which each column maps to one assign, increment or decrement, form the
 * content registered as "param". The inherited execute returns the affected count. The action map
 * is created only on the first action call, so a request without actions leaves it null.
 */
package com.baidu.solution.pcs.sd.impl.records;

import com.baidu.solution.client.service.ServiceClient;
import com.baidu.solution.common.check.Precondition;
import com.baidu.solution.pcs.sd.model.condition.CompositeCondition;

import java.util.HashMap;
import java.util.Map;

public class UpdateRecordByCondition extends ConditionRequest {
    /**
     * Set in this constructor after the base constructor has run; getContent returns it, so the
     * base setCondition writes into this same object.
     */
    RequestContent content;
    
    public UpdateRecordByCondition(ServiceClient client, String table) {
        super(client, table, "update");
        content = new RequestContent(table);
        addJsonContent("param", content);
    }

    public UpdateRecordByCondition addAssignAction(String key, Object value) {
        content.getAction().addAssign(key, value);
        return this;
    }

    public UpdateRecordByCondition addIncAction(String key, Object value) {
        content.getAction().addInc(key, value);
        return this;
    }

    public UpdateRecordByCondition addDecAction(String key, Object value) {
        content.getAction().addDec(key, value);
        return this;
    }
    
    /**
     * Same effect as the base version, but returns this type so chained calls can still reach the
     * action methods.
     */
    public UpdateRecordByCondition setCondition(CompositeCondition condition) {
        Precondition.notNull(condition);
        content.condition = condition;
        return this;
    }
    
    static class RequestResponse {
        long affected;
        long request_id;
    }

    static class RequestContent extends ConditionRequest.RequestContent {
        Action action;
        
        Action getAction() {
            if (action == null) {
                action = new Action();
            }
            return action;
        }
        
        public RequestContent(String table) {
            super(table);
        }
        static class Action extends HashMap<String, Object> {
            private static final long serialVersionUID = -1400878406963303383L;
            /**
             * toString returns the symbol, which add uses as the inner map key.
             */
            enum ActionType {
                ASSIGN("="), INC("+="), DEC("-=");
                String symbol;
                ActionType(String symbol) {
                    this.symbol = symbol;
                }
                public String toString() {
                    return symbol;
                }
            }

            /**
             * Each column gets a one-entry map from symbol to value: addInc("count", 1) stores
             * count -> {"+=": 1}. A second action on the same column replaces the first, because
             * put overwrites.
             */
            public void add(String key, ActionType type, Object value) {
                Map<String, Object> tmpValue = new HashMap<String, Object>();
                tmpValue.put(type.toString(), value);
                this.put(key, tmpValue);
            }
            
            public void addAssign(String key, Object value) {
                add(key, ActionType.ASSIGN, value);
            }
            
            public void addInc(String key, Object value) {
                add(key, ActionType.INC, value);
            }

            public void addDec(String key, Object value) {
                add(key, ActionType.DEC, value);
            }
        }
    }

    @Override
    protected ConditionRequest.RequestContent getContent() {
        return content;
    }
}
