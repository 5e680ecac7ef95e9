package bxm.batch.core.configuration.xml;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.NamespaceHandlerSupport;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Job XML 의 batchex 네임스페이스. job-component 는 실행기(launcher)가 배포 전에 직접 읽으므로 Bean 을 만들지 않는다.
 */
public class BatchExNamespaceHandler extends NamespaceHandlerSupport {

	@Override
	public void init() {
		registerBeanDefinitionParser("job-component", new BeanDefinitionParser() {
			@Override
			public BeanDefinition parse(Element element, ParserContext parserContext) {
				return null;
			}
		});
	}
}
