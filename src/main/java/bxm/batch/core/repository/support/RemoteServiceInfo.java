/*
 * Holds the settings for one remote service target as a mutable bean: a header class name, a
 * distributed service ID, application, service and operation names, a service URL, JNDI lookup
 * data, a distribution ratio and an HTTP route. Values come from the nine-argument constructor or
 * from the setters, and httpRoute is set only through its setter. equals and hashCode both cover
 * all ten fields, so two instances match only when every field matches. clone builds a new
 * instance with copied strings and the same route.
 */
package bxm.batch.core.repository.support;

import org.apache.http.conn.routing.HttpRoute;

public class RemoteServiceInfo {
	// 원격 서비스 헤더 처리 클래스명.
	private String headerClassName;
	// 분산 서비스 ID.
	private String distributedServiceId;
	// Application 명.
	private String application;
	// Service 명.
	private String service;
	// Operation 명.
	private String operation;
	// 원격 서비스 URL
	private String serviceUrl;
	// 원격 호출시 jndi 정보 key명
	private String jndiEnvProps;
	// 원격 호출시 jndi 명
	private String jndiName;
	// 분산 비율.
	private int distributeRatio;
	// HTTP ROUTE
	private HttpRoute httpRoute;
	
	/**
	 * Leaves every String and httpRoute null and distributeRatio at 0. clone starts from this
	 * state before filling each field.
	 */
	public RemoteServiceInfo() {
	}

	/**
	 * @param headerClassName
	 * @param distributedServiceId
	 * @param application
	 * @param service
	 * @param operation
	 * @param serviceUrl
	 * @param jndiEnvPropsKey
	 * @param jndiName
	 * @param distributeRatio
	 */
	public RemoteServiceInfo(String headerClassName, String distributedServiceId, String application, 
			String service, String operation, String serviceUrl, String jndiEnvPropsKey
			, String jndiName, int distributeRatio) {
		
		this.headerClassName = headerClassName;
		this.distributedServiceId = distributedServiceId;	
		this.application = application;
		this.service = service;
		this.operation = operation;
		this.serviceUrl = serviceUrl;
		// The constructor parameter jndiEnvPropsKey is stored in the field jndiEnvProps, which
		// getJndiEnvProps and setJndiEnvProps read and write.
		this.jndiEnvProps = jndiEnvPropsKey;
		this.jndiName = jndiName;
		// httpRoute is not a parameter, so it stays null until setHttpRoute is called.
		this.distributeRatio = distributeRatio;
	}


	/**
	 * @return the headerClassName
	 */
	public String getHeaderClassName() {
		return headerClassName;
	}

	/**
	 * @param headerClassName the headerClassName to set
	 */
	public void setHeaderClassName(String headerClassName) {
		this.headerClassName = headerClassName;
	}

	/**
	 * @return the distributedServiceId
	 */
	public String getDistributedServiceId() {
		return distributedServiceId;
	}

	/**
	 * @param distributedServiceId the distributedServiceId to set
	 */
	public void setDistributedServiceId(String distributedServiceId) {
		this.distributedServiceId = distributedServiceId;
	}

	/**
	 * @return the application
	 */
	public String getApplication() {
		return application;
	}

	/**
	 * @param application the application to set
	 */
	public void setApplication(String application) {
		this.application = application;
	}

	/**
	 * @return the service
	 */
	public String getService() {
		return service;
	}

	/**
	 * @param service the service to set
	 */
	public void setService(String service) {
		this.service = service;
	}

	/**
	 * @return the operation
	 */
	public String getOperation() {
		return operation;
	}

	/**
	 * @param operation the operation to set
	 */
	public void setOperation(String operation) {
		this.operation = operation;
	}

	/**
	 * @return the serviceUrl
	 */
	public String getServiceUrl() {
		return serviceUrl;
	}

	/**
	 * @param serviceUrl the serviceUrl to set
	 */
	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	/**
	 * @return the jndiEnvProps
	 */
	public String getJndiEnvProps() {
		return jndiEnvProps;
	}

	/**
	 * @param jndiEnvProps the jndiEnvProps to set
	 */
	public void setJndiEnvProps(String jndiEnvProps) {
		this.jndiEnvProps = jndiEnvProps;
	}

	/**
	 * @return the jndiName
	 */
	public String getJndiName() {
		return jndiName;
	}

	/**
	 * @param jndiName the jndiName to set
	 */
	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	/**
	 * @return the distributeRatio
	 */
	public int getDistributeRatio() {
		return distributeRatio;
	}

	/**
	 * @param distributeRatio the distributeRatio to set
	 */
	public void setDistributeRatio(int distributeRatio) {
		this.distributeRatio = distributeRatio;
	}

	/**
	 * @return the httpRoute
	 */
	public HttpRoute getHttpRoute() {
		return httpRoute;
	}

	/**
	 * @param httpRoute the httpRoute to set
	 */
	public void setHttpRoute(HttpRoute httpRoute) {
		// httpRoute takes part in equals and hashCode, so setting it changes both. An instance
		// stored in a hash-based collection should not have its route or any other field changed
		// while it is stored.
		this.httpRoute = httpRoute;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Folds the fields in a fixed order, each step being result = 31 * result + fieldHash,
		// with a null field adding 0. For example, a null application and a ratio of 5 give 31 * 1
		// + 0 = 31, then 31 * 31 + 5 = 966. Large values wrap around in int arithmetic without
		// error.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((application == null) ? 0 : application.hashCode());
		// The ratio is added as its raw int value, so instances that differ only in ratio usually
		// hash differently.
		result = prime * result + distributeRatio;
		result = prime
				* result
				+ ((distributedServiceId == null) ? 0 : distributedServiceId
						.hashCode());
		result = prime
				* result
				+ ((headerClassName == null) ? 0 : headerClassName.hashCode());
		result = prime * result
				+ ((httpRoute == null) ? 0 : httpRoute.hashCode());
		result = prime * result
				+ ((jndiEnvProps == null) ? 0 : jndiEnvProps.hashCode());
		result = prime * result
				+ ((jndiName == null) ? 0 : jndiName.hashCode());
		result = prime * result
				+ ((operation == null) ? 0 : operation.hashCode());
		result = prime * result + ((service == null) ? 0 : service.hashCode());
		result = prime * result
				+ ((serviceUrl == null) ? 0 : serviceUrl.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Identity check first, so an object compared with itself returns true without comparing
		// its fields.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same runtime class, so a subclass instance never equals a plain
		// RemoteServiceInfo, and the comparison stays symmetric.
		if (getClass() != obj.getClass())
			return false;
		RemoteServiceInfo other = (RemoteServiceInfo) obj;
		// Each reference field follows the same pattern: two nulls count as equal, one null does
		// not, and otherwise the field's own equals decides.
		if (application == null) {
			if (other.application != null)
				return false;
		} else if (!application.equals(other.application))
			return false;
		// The int ratio is compared with !=, so a ratio of 0 and an unset ratio count as the same.
		if (distributeRatio != other.distributeRatio)
			return false;
		if (distributedServiceId == null) {
			if (other.distributedServiceId != null)
				return false;
		} else if (!distributedServiceId.equals(other.distributedServiceId))
			return false;
		if (headerClassName == null) {
			if (other.headerClassName != null)
				return false;
		} else if (!headerClassName.equals(other.headerClassName))
			return false;
		// The route is compared through HttpRoute.equals, so two distinct route objects with the
		// same content still match.
		if (httpRoute == null) {
			if (other.httpRoute != null)
				return false;
		} else if (!httpRoute.equals(other.httpRoute))
			return false;
		if (jndiEnvProps == null) {
			if (other.jndiEnvProps != null)
				return false;
		} else if (!jndiEnvProps.equals(other.jndiEnvProps))
			return false;
		if (jndiName == null) {
			if (other.jndiName != null)
				return false;
		} else if (!jndiName.equals(other.jndiName))
			return false;
		if (operation == null) {
			if (other.operation != null)
				return false;
		} else if (!operation.equals(other.operation))
			return false;
		if (service == null) {
			if (other.service != null)
				return false;
		} else if (!service.equals(other.service))
			return false;
		if (serviceUrl == null) {
			if (other.serviceUrl != null)
				return false;
		} else if (!serviceUrl.equals(other.serviceUrl))
			return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() {
		// Builds the copy through the no-argument constructor and assigns each field directly
		// rather than calling Object.clone.
		RemoteServiceInfo inst = new RemoteServiceInfo();
		// new String gives a separate String object with the same characters, so the copy still
		// equals the original under equals and has the same hashCode.
		inst.headerClassName = headerClassName == null ? null : new String(headerClassName);
		inst.distributedServiceId = distributedServiceId == null ? null : new String(distributedServiceId);
		inst.application = application == null ? null : new String(application);
		inst.service = service == null ? null : new String(service);
		inst.operation = operation == null ? null : new String(operation);
		inst.serviceUrl = serviceUrl == null ? null : new String(serviceUrl);
		inst.jndiEnvProps = jndiEnvProps == null ? null : new String(jndiEnvProps);
		inst.jndiName = jndiName == null ? null : new String(jndiName);
		// The int ratio is copied by value.
		inst.distributeRatio = distributeRatio;
		// The route reference is shared, not copied, so the original and the clone point to the
		// same HttpRoute object.
		inst.httpRoute = httpRoute;
		
		return inst;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Builds a one-line summary of all ten fields in declaration order. StringBuffer.append
		// writes a null field as the text "null", and the route is shown through its own toString.
		StringBuffer buffer = new StringBuffer();
		buffer.append("[RemoteServiceInfo:");
		buffer.append(" headerClassName: ");
		buffer.append(this.headerClassName);
		buffer.append(" distributedServiceId: ");
		buffer.append(this.distributedServiceId);
		buffer.append(" application: ");
		buffer.append(this.application);
		buffer.append(" service: ");
		buffer.append(this.service);
		buffer.append(" operation: ");
		buffer.append(this.operation);
		buffer.append(" serviceUrl: ");
		buffer.append(this.serviceUrl);
		buffer.append(" jndiEnvProps: ");
		buffer.append(this.jndiEnvProps);
		buffer.append(" jndiName: ");
		buffer.append(this.jndiName);
		buffer.append(" distributeRatio: ");
		buffer.append(this.distributeRatio);
		buffer.append(" httpRoute: ");
		buffer.append(this.httpRoute);		
		buffer.append("]");
		return buffer.toString();
	}
}
