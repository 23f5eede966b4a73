/*
 * Converts Redis values to and from JSON bytes with FastJson2. serialize writes the class name
 * into the JSON. deserialize parses into the fixed target type through a filter built once from
 * the accepted prefixes, so an embedded class name is honoured only for types that match a prefix.
 */
package com.norlarel.component.redis.autoconfigure;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONReader;
import com.alibaba.fastjson2.JSONWriter;
import com.alibaba.fastjson2.filter.Filter;

import java.util.List;

import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * FastJson2 Redis序列化器
 * <p>写入时带上类名，读取时只还原类名以 autoTypeAccept 中任一前缀开头的类型。</p>
 *
 */
public class FastJson2RedisSerializer<T> implements RedisSerializer<T> {

    private final Class<T> type;

    private final Filter autoTypeFilter;

    /**
     * @param type           反序列化的目标类型
     * @param autoTypeAccept 允许自动还原的类名前缀
     */
    public FastJson2RedisSerializer(Class<T> type, List<String> autoTypeAccept) {
        this.type = type;
        // The prefix list is turned into one filter here, and every deserialize call reuses that
        // filter.
        this.autoTypeFilter = JSONReader.autoTypeFilter(autoTypeAccept.toArray(new String[0]));
    }

    /**
     * 序列化
     */
    @Override
    public byte[] serialize(T value) {
        if (value == null) {
            return new byte[0];
        }
        return JSON.toJSONBytes(value, JSONWriter.Feature.WriteClassName);
    }

    /**
     * 反序列化
     */
    @Override
    public T deserialize(byte[] bytes) {
        // Null and zero-length input both read back as null, which matches the empty array
        // serialize writes for a null value.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return JSON.parseObject(bytes, type, autoTypeFilter);
    }
}
